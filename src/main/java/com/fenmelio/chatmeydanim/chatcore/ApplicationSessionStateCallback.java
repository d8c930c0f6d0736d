/*
 * Declares two callbacks that bracket a session recreation and report whether it succeeded.
 */
package com.fenmelio.chatmeydanim.chatcore;

public interface ApplicationSessionStateCallback {

    public void onStartSessionRecreation();

    public void onFinishSessionRecreation(final boolean success);
}
