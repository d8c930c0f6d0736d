/*
 * Base of the call-screen fragments: a subclass supplies only the layout. onCreateView wires both
 * hang-up buttons to onClick, shows the opponent's username from the "user_object" argument and,
 * on a fresh creation of an OUTGOING call, starts SessionManager's current session. Either button
 * disables both buttons, stops the outgoing beep and asks CallActivity to hang up, so the host
 * must be a CallActivity. The button views sit in static fields, which each newly created instance
 * overwrites.
 */
package com.fenmelio.chatmeydanim.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.SessionManager;
import com.fenmelio.chatmeydanim.activity.CallActivity;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.quickblox.videochat.webrtc.QBRTCSession;

import java.util.HashMap;

/**
 * The call in progress: the other user's name and the hang-up buttons. The long hang-up button
 * shows until the call connects, then the other one takes its place. An OUTGOING call starts
 * here.
 */
public abstract class BaseConversationFragment extends Fragment implements View.OnClickListener {

    public static View longHandUpCall;
    public static View handUpVideoCall;

    protected abstract int getContentView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getContentView(), container, false);
        longHandUpCall = view.findViewById(R.id.longHandUpCall);
        handUpVideoCall = view.findViewById(R.id.handUpVideoCall);
        longHandUpCall.setOnClickListener(this);
        handUpVideoCall.setOnClickListener(this);
        handUpVideoCall.setVisibility(View.GONE);

        User user = (User) getArguments().getSerializable("user_object");
        if (user != null) {
            ((TextView) view.findViewById(R.id.opponentName)).setText(user.getUsername());
        }
        // A non-null savedInstanceState means the fragment is being recreated after the call was
        // already started, so startCall is not run a second time.
        if (savedInstanceState == null
                && getArguments().getInt("call_direction_type") == Const.CALL_DIRECTION_TYPE.OUTGOING.ordinal()) {
            startCall();
        }
        return view;
    }

    private void startCall() {
        QBRTCSession session = SessionManager.getCurrentSession();
        if (session != null) {
            session.startCall(new HashMap<String, String>());
        }
    }

    @Override
    public void onClick(View v) {
        // Disabling both buttons first means a second tap cannot reach hangUpCurrentSession again
        // through this fragment.
        actionButtonsEnabled(false);
        CallActivity callActivity = (CallActivity) getActivity();
        callActivity.stopOutBeep();
        callActivity.hangUpCurrentSession();
    }

    public void actionButtonsEnabled(boolean enabled) {
        longHandUpCall.setEnabled(enabled);
        handUpVideoCall.setEnabled(enabled);
    }
}
