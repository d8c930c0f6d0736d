package com.fenmelio.chatmeydanim.model.cmapimodel;

import com.fenmelio.chatmeydanim.enums.ErrorType;

/**
 * A failed CM call, made by CMAdapter's error handler from the reply's ErrorType code and message;
 * a call without a reply is UNKNOWN_ERROR. It is the cause of the RetrofitError that callbacks get.
 */
public class CMError extends Exception {

    private final ErrorType errorType;

    public CMError(int code, String message) {
        super(message);
        ErrorType found = ErrorType.UNKNOWN_ERROR;
        for (ErrorType type : ErrorType.values()) {
            if (type.getValue() == code) {
                found = type;
            }
        }
        errorType = found;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * The message to show to the user.
     */
    public String getError() {
        return getMessage();
    }

    /**
     * True when there is a message to show.
     */
    public boolean isShowingError() {
        return getMessage() != null && !getMessage().isEmpty();
    }
}
