/*
 * Keeps the MSAL configuration file in the app's files directory and obtains Azure access tokens
 * for a single-account MSAL client. saveMsalConfigFile writes the JSON that MsalTokenProvider
 * later loads from getMsalConfigFile. acquireTokenAsync first tries a silent token for the current
 * account, falls back to an interactive sign-in from the given activity, and reports through one
 * AuthenticationCallback; acquireToken is the synchronous, silent-only form. Both request the
 * scope formed by the client id followed by /.default.
 */
package ch.idinfo.android.lib.authenticator;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.idinfo.rest.user.Msal;

import com.google.common.collect.ImmutableList;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AzureCloudInstance;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.Prompt;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class MsalUtils {
    public static File getMsalConfigFile(Context context) {
        // Writing and reading both use this one path, so the file name must match on both sides.
        return new File(context.getFilesDir(), "msal_config.json");
    }

    /**
     * Builds one AAD authority whose audience carries the tenant id, plus top-level client id,
     * fixed redirect URI, single-account mode and broker flag.
     */
    public static void saveMsalConfigFile(Context context, Msal msal) {
        JsonObject audienceObject = new JsonObject();
        audienceObject.addProperty("type", "AzureADandPersonalMicrosoftAccount");
        audienceObject.addProperty("tenant_id", msal.getTenantId());

        JsonObject authorityObject = new JsonObject();
        authorityObject.addProperty("type", "AAD");
        authorityObject.add("audience", audienceObject);

        JsonArray authoritiesArray = new JsonArray();
        authoritiesArray.add(authorityObject);

        JsonObject configObject = new JsonObject();
        configObject.addProperty("client_id", msal.getClientId());
        configObject.addProperty("authorization_user_agent", "DEFAULT");
        configObject.addProperty("redirect_uri", "msauth://ch.idinfo.android.core2/C0g09OORTZkHHVAdrsZq1H0WF%2F8%3D");
        configObject.addProperty("account_mode", "SINGLE");
        configObject.addProperty("broker_redirect_uri_registered", true);
        configObject.add("authorities", authoritiesArray);
        // Gson keeps one value per key, so this second put leaves a single
        // authorization_user_agent of DEFAULT.
        configObject.addProperty("authorization_user_agent", "DEFAULT");

        // FileOutputStream replaces any earlier file; an IOException is only logged, so the caller
        // gets no signal that the write failed.
        try (BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getMsalConfigFile(context))))) {
            osw.write(configObject.toString());
        } catch (IOException e) {
            Log.e("moblib", e.getMessage(), e);
        }
    }

    public static void acquireTokenAsync(Activity activity, final Msal msal, final ISingleAccountPublicClientApplication singleAccountApp, final AuthenticationCallback callback) {
        // Example: client id abc gives the single scope abc/.default.
        final List<String> scopes = ImmutableList.of(msal.getClientId() + "/.default");

        // The account is looked up asynchronously, and the token request starts only once the
        // account is known.
        singleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {

            @Override
            public void onAccountLoaded(@Nullable final IAccount activeAccount) {
                singleAccountApp.acquireTokenSilentAsync(
                        new AcquireTokenSilentParameters.Builder()
                                .withScopes(scopes)
                                .forAccount(activeAccount)
                                .fromAuthority(AzureCloudInstance.AzurePublic, msal.getTenantId())
                                .withCallback(new SilentAuthenticationCallback() {
                                    @Override
                                    public void onSuccess(IAuthenticationResult authenticationResult) {
                                        callback.onSuccess(authenticationResult);
                                    }

                                    @Override
                                    public void onError(MsalException exception) {
                                        // Silent acquisition failed, so the same scopes and
                                        // authority are requested interactively.
                                        // Prompt.WHEN_REQUIRED asks the user only if MSAL needs
                                        // input, and the result goes straight to callback.
                                        singleAccountApp.acquireToken(
                                                new AcquireTokenParameters.Builder()
                                                        .withScopes(scopes)
                                                        .withCallback(callback)
                                                        .withPrompt(Prompt.WHEN_REQUIRED)
                                                        .forAccount(activeAccount)
                                                        .fromAuthority(AzureCloudInstance.AzurePublic, msal.getTenantId())
                                                        .startAuthorizationFromActivity(activity)
                                                        .build());
                                    }
                                })
                                .forAccount(activeAccount)
                                .build());
            }

            @Override
            public void onAccountChanged(@Nullable IAccount priorAccount, @Nullable IAccount currentAccount) {
                // A change of signed-in account restarts the flow for the new account.
                onAccountLoaded(currentAccount);
            }

            @Override
            public void onError(@NonNull MsalException exception) {
                // Failure to read the current account ends the flow through the callback's
                // onError, and no token request is made.
                callback.onError(exception);
            }
        });
    }


    /**
     * Silent only: no UI is shown, so a failure reaches the caller as MsalException.
     */
    public static String acquireToken(Msal msal, final ISingleAccountPublicClientApplication singleAccountApp, final IAccount msalAccount) throws MsalException, InterruptedException {
        final List<String> scopes = ImmutableList.of(msal.getClientId() + "/.default");

        IAuthenticationResult result = singleAccountApp
                .acquireTokenSilent(
                        new AcquireTokenSilentParameters.Builder()
                                .withScopes(scopes)
                                .forAccount(msalAccount)
                                .fromAuthority(AzureCloudInstance.AzurePublic, msal.getTenantId())
                                .build()
                );

        // Returns the raw access token; the caller adds any Bearer prefix.
        return result.getAccessToken();
    }
}
