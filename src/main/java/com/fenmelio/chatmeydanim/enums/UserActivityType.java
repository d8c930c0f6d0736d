/*
 * Two user activity kinds: a viewed notification and a failed purchase.
 */
package com.fenmelio.chatmeydanim.enums;

public enum UserActivityType {

    NOTIFICATION_VIEWED,
    PURCHASE_FAIL
}
