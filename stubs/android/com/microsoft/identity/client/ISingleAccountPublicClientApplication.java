/*
 * Stand-in for the MSAL (Microsoft Authentication Library) single-account client application, part
 * of the sign-in service stand-in in com.microsoft.identity.client (MSAL is not served here). At
 * most one account is signed in at a time.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface ISingleAccountPublicClientApplication extends IPublicClientApplication {

    /**
     * Called on the main thread.
     */
    interface CurrentAccountCallback {
        void onAccountLoaded(IAccount activeAccount);

        void onAccountChanged(IAccount priorAccount, IAccount currentAccount);

        void onError(MsalException exception);
    }

    /**
     * Blocking.
     */
    CurrentAccountResult getCurrentAccount();

    void getCurrentAccountAsync(CurrentAccountCallback callback);

    /**
     * Interactive: the user signs in, then the parameters' callback gets the result.
     */
    void acquireToken(AcquireTokenParameters parameters);

    void acquireTokenSilentAsync(AcquireTokenSilentParameters parameters);

    /**
     * Blocking. Throws when the account has no token and an interactive sign-in is needed.
     */
    IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters) throws MsalException;
}
