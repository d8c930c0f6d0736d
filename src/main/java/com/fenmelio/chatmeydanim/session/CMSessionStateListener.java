package com.fenmelio.chatmeydanim.session;

import com.fenmelio.chatmeydanim.model.cmapimodel.CMError;

/**
 * Outcome of CMSessionManager.openSession, on the main thread.
 */
public interface CMSessionStateListener {

    void onCMSessionSuccess();

    void onCMSessionFail(CMError error);

    /** Comes before onCMSessionSuccess when the session replaced one this process had. */
    void onCMSessionRecreated();
}
