/*
 * Stand-in for the MSAL (Microsoft Authentication Library) exception, part of the sign-in service
 * stand-in in com.microsoft.identity.client (MSAL is not served here). It carries an error code and
 * a message.
 */
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    private final String mErrorCode;

    public MsalException(String errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
