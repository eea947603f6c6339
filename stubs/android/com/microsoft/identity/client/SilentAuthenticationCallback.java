/*
 * Stand-in for the MSAL (Microsoft Authentication Library) callback of a silent token request,
 * part of the sign-in service stand-in in com.microsoft.identity.client (MSAL is not served here).
 * Called on the main thread.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface SilentAuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);
}
