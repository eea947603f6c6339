/*
 * Stand-in for the MSAL (Microsoft Authentication Library) client application, part of the
 * sign-in service stand-in in com.microsoft.identity.client (MSAL is not served here). It holds the
 * listener of the asynchronous creation.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IPublicClientApplication {

    /**
     * Called on the main thread.
     */
    interface ISingleAccountApplicationCreatedListener {
        void onCreated(ISingleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
