/*
 * Builds and shows, in one builder chain, an AlertDialog whose buttons read core_yes and core_no.
 * It reports the choice to an AlertDialogCallBack as true for yes and false for no.
 */
package com.fenmelio.chatmeydanim.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.listener.AlertDialogCallBack;

public class AlertDialogHelper {

    /**
     * Shows the message with yes and no buttons; the callback hears which one was pressed.
     */
    public static void showWithYesNoButton(Context context, String message, final AlertDialogCallBack callBack) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.core_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog itself is passed along with the answer; AlertDialog dismisses
                        // it after either button's click.
                        callBack.onDialogAnswerSelected(dialog, true);
                    }
                })
                .setNegativeButton(R.string.core_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onDialogAnswerSelected(dialog, false);
                    }
                })
                .show();
    }
}
