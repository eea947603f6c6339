/*
 * Stand-in for the MSAL (Microsoft Authentication Library) browser redirect activity, part of the
 * sign-in service stand-in in com.microsoft.identity.client (MSAL is not served here). The
 * manifest declares it for the msauth redirect URI. The stand-in's interactive sign-in completes
 * in process and opens no browser, so a redirect that still reaches this activity is only closed.
 */
package com.microsoft.identity.client;

import android.app.Activity;
import android.os.Bundle;

public class BrowserTabActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
