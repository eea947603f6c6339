/*
 * Stand-in for the MSAL (Microsoft Authentication Library) client application, the Azure AD
 * sign-in service, which is not served here. It reads the configuration file that the app writes
 * (client_id, and tenant_id of the first authority), signs a user in and keeps that single account
 * and its access token in the app's SharedPreferences, one file per client id.
 *
 * The interactive sign-in (acquireToken) opens no browser: the user who signs in is the one set
 * with setSignIn(username, accessToken), and the token issued is the one given there; with no user
 * set, the sign-in is cancelled. Tokens are issued only for the scope "<client_id>/.default" and
 * the configured tenant. Silent requests answer from the stored account and token. Callbacks run
 * on the main thread.
 */
package com.microsoft.identity.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {

    private static volatile String sSignInUsername;
    private static volatile String sSignInAccessToken;

    /**
     * Stand-in only: the user who completes the interactive sign-ins from now on, and the access
     * token issued to them. A null username makes the user cancel them.
     */
    public static void setSignIn(String username, String accessToken) {
        sSignInUsername = username;
        sSignInAccessToken = accessToken;
    }

    private final String mClientId;
    private final String mTenantId;
    private final SharedPreferences mCache;

    private PublicClientApplication(Context context, File configFile) throws MsalException {
        try {
            final JSONObject config = new JSONObject(read(configFile));
            mClientId = config.getString("client_id");
            mTenantId = config.getJSONArray("authorities").getJSONObject(0)
                    .getJSONObject("audience").getString("tenant_id");
        } catch (IOException | JSONException e) {
            throw new MsalException("invalid_configuration", "Cannot read " + configFile + ": " + e.getMessage());
        }
        mCache = context.getApplicationContext().getSharedPreferences("msal_standin_" + mClientId, Context.MODE_PRIVATE);
    }

    public static void createSingleAccountPublicClientApplication(Context context, File configFile,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        try {
            final PublicClientApplication application = new PublicClientApplication(context, configFile);
            onMainThread(() -> listener.onCreated(application));
        } catch (MsalException e) {
            onMainThread(() -> listener.onError(e));
        }
    }

    /**
     * Blocking form.
     */
    public static ISingleAccountPublicClientApplication createSingleAccountPublicClientApplication(Context context,
            File configFile) throws MsalException {
        return new PublicClientApplication(context, configFile);
    }

    @Override
    public CurrentAccountResult getCurrentAccount() {
        return new CurrentAccountResult(storedAccount());
    }

    @Override
    public void getCurrentAccountAsync(CurrentAccountCallback callback) {
        final IAccount account = storedAccount();
        onMainThread(() -> callback.onAccountLoaded(account));
    }

    @Override
    public void acquireToken(AcquireTokenParameters parameters) {
        final AuthenticationCallback callback = parameters.mCallback;
        final MsalException refused = checkRequest(parameters.mScopes, parameters.mTenant);
        if (refused != null) {
            onMainThread(() -> callback.onError(refused));
            return;
        }

        final String username = sSignInUsername;
        final String accessToken = sSignInAccessToken;
        if (username == null) {
            onMainThread(callback::onCancel);
            return;
        }

        mCache.edit()
                .putString("username", username)
                .putString("access_token", accessToken)
                .commit();
        final IAuthenticationResult result = new Result(new Account(username), accessToken);
        onMainThread(() -> callback.onSuccess(result));
    }

    @Override
    public void acquireTokenSilentAsync(AcquireTokenSilentParameters parameters) {
        final SilentAuthenticationCallback callback = parameters.mCallback;
        try {
            final IAuthenticationResult result = acquireTokenSilent(parameters);
            onMainThread(() -> callback.onSuccess(result));
        } catch (MsalException e) {
            onMainThread(() -> callback.onError(e));
        }
    }

    @Override
    public IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters) throws MsalException {
        final MsalException refused = checkRequest(parameters.mScopes, parameters.mTenant);
        if (refused != null) {
            throw refused;
        }

        final IAccount stored = storedAccount();
        if (parameters.mAccount == null || stored == null
                || !stored.getUsername().equals(parameters.mAccount.getUsername())) {
            throw new MsalException("no_tokens_found", "No token stored for this account: sign in interactively");
        }
        return new Result(stored, mCache.getString("access_token", null));
    }

    private MsalException checkRequest(List<String> scopes, String tenant) {
        if (!Collections.singletonList(mClientId + "/.default").equals(scopes) || !mTenantId.equals(tenant)) {
            return new MsalException("invalid_request",
                    "Tokens are issued for scope " + mClientId + "/.default of tenant " + mTenantId + " only");
        }
        return null;
    }

    private IAccount storedAccount() {
        final String username = mCache.getString("username", null);
        return (username != null) ? new Account(username) : null;
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static final class Account implements IAccount {
        private final String mUsername;

        Account(String username) {
            mUsername = username;
        }

        @Override
        public String getUsername() {
            return mUsername;
        }
    }

    private static final class Result implements IAuthenticationResult {
        private final IAccount mAccount;
        private final String mAccessToken;

        Result(IAccount account, String accessToken) {
            mAccount = account;
            mAccessToken = accessToken;
        }

        @Override
        public String getAccessToken() {
            return mAccessToken;
        }

        @Override
        public IAccount getAccount() {
            return mAccount;
        }
    }
}
