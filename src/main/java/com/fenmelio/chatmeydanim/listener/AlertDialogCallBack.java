/*
 * Callback that receives the answered dialog and whether its positive choice was taken.
 */
package com.fenmelio.chatmeydanim.listener;

import android.content.DialogInterface;

public interface AlertDialogCallBack {
    public void onDialogAnswerSelected(DialogInterface dialogInterface, boolean positive);
}
