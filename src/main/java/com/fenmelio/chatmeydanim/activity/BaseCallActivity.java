/*
 * Call screens extend this to learn of connectivity changes and to run the call timer. A receiver
 * registered in onCreate and removed in onDestroy checks the active network on each connectivity
 * broadcast and passes whether it is connected to processCurrentConnectionState. initTimer finds
 * the timer, which is then started and stopped; both calls do nothing until initTimer has found
 * it.
 */
package com.fenmelio.chatmeydanim.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;

import com.fenmelio.chatmeydanim.R;

/**
 * Base for the call screen: reports connectivity changes and runs the call timer.
 */
public abstract class BaseCallActivity extends BaseActivity {

    protected Chronometer timerABWithTimer;
    private BroadcastReceiver connectivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's extras are not read. The current network is asked instead, and
                // no active network counts as offline.
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = manager.getActiveNetworkInfo();
                processCurrentConnectionState(network != null && network.isConnected());
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    /**
     * Called on every connectivity change with whether the device is online.
     */
    abstract void processCurrentConnectionState(boolean isOnline);

    /**
     * Finds the call timer in the call layout.
     */
    protected void initTimer(Context context) {
        // The Context is cast to Activity, so it has to be one. If its layout lacks the view, the
        // field stays null and the timer calls do nothing.
        timerABWithTimer = (Chronometer) ((Activity) context).findViewById(R.id.timerABWithTimer);
    }

    protected void startTimer() {
        if (timerABWithTimer != null) {
            // Setting the base to now makes the display count up from zero on each start.
            timerABWithTimer.setBase(SystemClock.elapsedRealtime());
            timerABWithTimer.setVisibility(View.VISIBLE);
            timerABWithTimer.start();
        }
    }

    protected void stopTimer() {
        if (timerABWithTimer != null) {
            timerABWithTimer.stop();
        }
    }
}
