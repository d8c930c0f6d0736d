/*
 * Enumerates the error kinds, each bound to a fixed integer code that getValue returns.
 */
package com.fenmelio.chatmeydanim.enums;

public enum ErrorType {

    /**
     * The codes fall in bands: 10–18, 100, 1000–1006, 10000–10002 and 11000–11002.
     */
    CLIENT_AUTHORIZATION_ERROR(10),
    MISSING_TOKEN(11),
    PASSWORD_IS_WRONG(12),
    INVALID_TIMESTAMP(13),
    INSUFFICIENT_PRIVILIGES(14),
    INVALID_API_KEY_HASH(15),
    SESSION_NOT_FOUND(16),
    API_HASH_BLOCKED(17),
    MISSING_API_KEY_HASH(18),
    INVALID_INPUT(100),
    USER_NOT_FOUND(1000),
    USERNAME_IN_USE(1001),
    MSISDN_IN_USE(1002),
    UNABLE_TO_CREATE_USER(1003),
    INVALID_USERNAME(1004),
    INVALID_BIRTHDATE(1005),
    USER_BANNED(1006),
    AGREEMENT_NOT_FOUND(10000),
    INVALID_AGREEMENT(10001),
    INVALID_AGREEMENT_PARAM(10002),
    RECIEPT_NOT_FOUND(11000),
    INVALID_RECEIPT(11001),
    NOT_ENOUGH_CREDIT(11002),
    /**
     * Its code 404 lies outside every band above.
     */
    UNKNOWN_ERROR(404);

    /**
     * Set once by the constructor, and no two constants share a code.
     */
    private final int value;

    private ErrorType(int newValue) {
        value = newValue;
    }

    public int getValue() {
        return value;
    }
}
