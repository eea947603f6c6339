/*
 * Stand-in for the MSAL (Microsoft Authentication Library) authentication result, part of the
 * sign-in service stand-in in com.microsoft.identity.client (MSAL is not served here): the access
 * token issued and the account it was issued to.
 */
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();

    IAccount getAccount();
}
