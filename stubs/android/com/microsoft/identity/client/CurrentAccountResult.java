/*
 * Stand-in for the MSAL (Microsoft Authentication Library) answer to "who is signed in", part of
 * the sign-in service stand-in in com.microsoft.identity.client (MSAL is not served here).
 */
package com.microsoft.identity.client;

public final class CurrentAccountResult {
    private final IAccount mCurrentAccount;

    CurrentAccountResult(IAccount currentAccount) {
        mCurrentAccount = currentAccount;
    }

    /**
     * Null when nobody is signed in.
     */
    public IAccount getCurrentAccount() {
        return mCurrentAccount;
    }
}
