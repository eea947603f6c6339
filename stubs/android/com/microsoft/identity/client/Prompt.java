/*
 * Stand-in for the MSAL (Microsoft Authentication Library) prompt behaviour of an interactive
 * request, part of the sign-in service stand-in in com.microsoft.identity.client (MSAL is not
 * served here). Only "prompt when required" is used.
 */
package com.microsoft.identity.client;

public enum Prompt {
    WHEN_REQUIRED
}
