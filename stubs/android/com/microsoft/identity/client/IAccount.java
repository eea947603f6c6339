/*
 * Stand-in for the MSAL (Microsoft Authentication Library) account, part of the sign-in service
 * stand-in in com.microsoft.identity.client (MSAL is not served here): the signed-in user.
 */
package com.microsoft.identity.client;

public interface IAccount {
    String getUsername();
}
