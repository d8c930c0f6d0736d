/*
 * QuickBlox SDK stand-in: the callback the app passes to every asynchronous call. Results and
 * errors are delivered on the main thread.
 */
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

public class QBEntityCallbackImpl<T> {

    public void onSuccess(T result, Bundle params) {
    }

    /** Called for calls that give no entity. */
    public void onSuccess() {
    }

    public void onError(List<String> errors) {
    }
}
