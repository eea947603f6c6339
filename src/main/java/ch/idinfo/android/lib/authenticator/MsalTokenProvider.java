/*
 * Supplies an Authorization header value made of Bearer followed by a token. When
 * NatifUtils.isNatif() is true and no MSAL config file exists, the token is the stored password of
 * the app's account. Otherwise an MSAL single-account client is created lazily from
 * msal_config.json on the first call, and tokens are then requested silently through
 * MsalUtils.acquireToken.
 */
package ch.idinfo.android.lib.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import androidx.core.util.Supplier;

import ch.idinfo.android.lib.util.NatifUtils;
import ch.idinfo.rest.user.Msal;

import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class MsalTokenProvider implements Supplier<String> {
    private final Context mContext;
    private final Msal mMsal;
    private ISingleAccountPublicClientApplication mMsalClientApp;
    private IAccount mMsalAccount;
    private AccountManager mAccountManager;
    private Account mAccount;

    public MsalTokenProvider(Context context, Msal msal) {
        mContext = context;

        // The choice is made once here; a non-null mAccount keeps getAccessToken on the password
        // path for the object's lifetime.
        if (NatifUtils.isNatif() && !MsalUtils.getMsalConfigFile(context).exists()) {
            // Without a MSAL config file, the token is the account password.
            mAccountManager = AccountManager.get(context);
            mAccount = AuthUtils.getAccountSilently(context);
        }
        mMsal = msal;
    }

    private void initMsalClientApp() {
        // Runs the blocking MSAL setup on a separate thread; exceptions are only logged and can
        // leave mMsalAccount null.
        FutureTask<Void> future = new FutureTask<>(() -> {
            try {
                mMsalClientApp = PublicClientApplication.createSingleAccountPublicClientApplication(
                        mContext,
                        MsalUtils.getMsalConfigFile(mContext)
                );

                mMsalAccount = mMsalClientApp.getCurrentAccount().getCurrentAccount();
            } catch (Exception e) {
                Log.e("moblib", e.getMessage(), e);
            }
        }, null);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Waits at most 60 seconds; on timeout the error is logged and the call returns, while
            // the worker may still finish later because shutdown does not interrupt it.
            executor.submit(future).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e("moblib", e.getMessage(), e);
        } finally {
            executor.shutdown();
        }
    }

    private String getAccessToken() {
        if (mAccount != null) {
            // Get Password from AccountManager
            return mAccountManager.getPassword(mAccount);
        } else {
            if (mMsalAccount == null) {
                // Setup is retried on every call while no MSAL account has been found.
                initMsalClientApp();
            }

            // Get access token with MSAL.
            try {
                return MsalUtils.acquireToken(mMsal, mMsalClientApp, mMsalAccount);
            } catch (Exception e) {
                // Any failure, including a null client left by a failed setup, makes the token
                // null.
                return null;
            }
        }
    }

    @Override
    public String get() {
        // Builds the header value by appending the token text exactly as returned.
        return "Bearer " + getAccessToken();
    }
}
