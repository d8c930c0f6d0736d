/*
 * Six user states held as plain enum constants without any data.
 */
package com.fenmelio.chatmeydanim.enums;

public enum UserStatus {

    GUEST,
    REAL,
    PASSIVE,
    DELETED,
    BANNED,
    ACTIVE
}
