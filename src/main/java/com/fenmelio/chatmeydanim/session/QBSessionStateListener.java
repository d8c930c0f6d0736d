package com.fenmelio.chatmeydanim.session;

/**
 * Outcome of QBSessionManager.openQBSession, on the main thread.
 */
public interface QBSessionStateListener {

    void onQBSessionSuccess();

    void onQBSessionFail();
}
