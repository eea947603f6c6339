/*
 * Stand-in for the MSAL (Microsoft Authentication Library) callback of an interactive token
 * request, part of the sign-in service stand-in in com.microsoft.identity.client (MSAL is not
 * served here). onCancel means the user gave up the sign-in. Called on the main thread.
 */
package com.microsoft.identity.client;

public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}
