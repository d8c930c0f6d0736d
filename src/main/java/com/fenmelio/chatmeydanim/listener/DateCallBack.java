/*
 * Callback that receives one chosen date, passed as a String.
 */
package com.fenmelio.chatmeydanim.listener;

public interface DateCallBack {
    public void setDate(String date);
}
