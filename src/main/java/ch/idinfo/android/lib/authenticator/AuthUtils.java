/*
 * Finds the app's account of type ch.idinfo.android.core2 in AccountManager and turns its user
 * data into server settings and credentials for the shared REST client. getAccount returns the
 * first such account that carries a server URL; otherwise it launches the package
 * ch.idinfo.android.core2 and ends the process, or throws AuthenticatorException.
 * initServerUriAndCredentialsFromAccount then picks MSAL bearer tokens or name-and-password
 * authorization from the account's CredentialsType, and idWebFromVersion compares the account's
 * stored IdWeb version with a required one.
 */
package ch.idinfo.android.lib.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import ch.idinfo.android.lib.rest.GZipRestTemplate;
import ch.idinfo.android.lib.rest.UriUtils;
import ch.idinfo.rest.user.Msal;

@SuppressLint("MissingPermission")
public final class AuthUtils {
    public static Account getAccount(Context context) throws AuthenticatorException {
        return getAccount(context, true);
    }

    /**
     * Logs the checked failure and turns it into the unchecked AccountNotFoundException; like
     * getAccount, it may still launch the other package and exit.
     */
    public static Account getAccountSilently(Context context) {
        try {
            return getAccount(context, true);
        } catch (AuthenticatorException e) {
            Log.e("moblib", "Unexpected authenticating error. Delete your ch.idinfo.android.core2 account and try again.", e);
            throw new AccountNotFoundException(e);
        }
    }

    /**
     * With retrying false, a missing or invalid account throws at once; with true, the method
     * first tries to start that package's launcher.
     */
    public static Account getAccount(Context context, boolean retrying) throws AuthenticatorException {
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType("ch.idinfo.android.core2");
        // Only the first account is considered, and verifyAccount may delete every account of the
        // type as a side effect.
        if (accounts.length != 0 && verifyAccount(context, manager, accounts[0])) {
            return accounts[0];
        }
        if (!retrying) {
            throw new AuthenticatorException();
        }
        Log.i("moblib", "No account found, must authenticate.");
        // Launch the authenticating application, then quit
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo("ch.idinfo.android.core2", 0);
            Intent intent = pm.getLaunchIntentForPackage(applicationInfo.packageName);
            if (intent != null) {
                context.startActivity(intent);
                // Ends this process right after starting the other app, so the caller gets no
                // return value on this path.
                System.exit(-1);
            }
            // Reached when the package has no launch intent.
            throw new AuthenticatorException();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("moblib", e.getMessage(), e);
            throw new AuthenticatorException();
        } catch (ActivityNotFoundException e) {
            Log.e("moblib", e.getMessage(), e);
            throw new AuthenticatorException();
        }
    }

    /**
     * An account without UserDataServerUrl is treated as unusable, and all accounts of the type
     * are removed.
     */
    private static boolean verifyAccount(Context context, AccountManager accountManager, Account account) {
        String serverUri = accountManager.getUserData(account, "UserDataServerUrl");
        if (serverUri == null) {
            removeAccount(context);
            return false;
        }
        return true;
    }

    public static void removeAccount(Context context) {
        AccountManager manager = AccountManager.get(context);
        Account[]accounts = manager.getAccountsByType("ch.idinfo.android.core2");
        for(Account account:accounts) {
            // Null callback and handler: removal is requested without waiting for its result.
            manager.removeAccount(account,null, null);
        }
    }

    public static boolean isAzure(AccountManager manager, Account account) {
        String type = manager.getUserData(account, "CredentialsType");
        // Comparing from the literal makes a missing CredentialsType (null) count as not azure.
        return "azure".equals(type);
    }

    public static void initServerUriAndCredentialsFromAccount(Context context, Account account) {
        AccountManager accountManager = AccountManager.get(context);
        UriUtils.initBaseUri(accountManager.getUserData(account, "UserDataServerUrl"));

        if (isAzure(accountManager, account)) {
            // Azure accounts get a token supplier built from the stored client and tenant ids
            // instead of the account password.
            Msal msal = getMsal(accountManager, account);
            MsalTokenProvider provider = new MsalTokenProvider(context, msal);
            GZipRestTemplate.getSharedInstance().setAuthorizationSupplier(context, provider);
        } else {
            String user = account.name;
            String password = accountManager.getPassword(account);
            GZipRestTemplate.getSharedInstance().setAuthorizationSupplier(context, user, password);
        }
    }

    public static Msal getMsal(AccountManager accountManager, Account account) {
        Msal msal = new Msal();
        msal.setClientId(accountManager.getUserData(account, "AzureClientId"));
        msal.setTenantId(accountManager.getUserData(account, "AzureTenantId"));
        return msal;
    }


    /**
     * Returns true when the account's IdWeb version is at least version. Example: stored "12" with
     * version 10 gives true. A stored value that is not a number is compared as text ignoring
     * case, so "9b" against 10 gives true because '9' sorts after '1'. A missing value gives
     * false.
     */
    public static boolean idWebFromVersion(Context context, int version) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = getAccountSilently(context);
        String v = accountManager.getUserData(account, "IdWebVersion");
        if (v == null)
            return false;
        if (v.equals("Dév.")) //C'est la version de développement donc elle supporte toutes les nouveautés...
            return true;
        try {
            int temp = Integer.parseInt(v);
            return temp >= version;
        } catch (NumberFormatException ex) {
            Log.w("moblib", "Cannot parse " + v + " as integer");
            return v.compareToIgnoreCase(Integer.toString(version)) >= 0;
        }
    }
}
