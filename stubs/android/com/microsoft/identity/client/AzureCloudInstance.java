/*
 * Stand-in for the MSAL (Microsoft Authentication Library) cloud instance of an authority, part of
 * the sign-in service stand-in in com.microsoft.identity.client (MSAL is not served here). Only the
 * public cloud is used.
 */
package com.microsoft.identity.client;

public enum AzureCloudInstance {
    AzurePublic
}
