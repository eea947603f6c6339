/*
 * Account authenticator that answers the add, confirm, token and update requests by returning a
 * KEY_INTENT bundle that opens AuthenticationActivity. The intent carries the extras that the
 * activity reads. A username extra marks an existing account, the confirm flag chooses the
 * confirmation path, and the response extra lets the activity report back when it finishes.
 * Property editing is unsupported, and no features are ever reported.
 */
package ch.idinfo.android.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.idinfo.android.core2.R;

class Authenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Passing no username makes the activity treat the request as a new account. requiredFeatures
     * and options are ignored.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
            String accountType,
            String authTokenType,
            String[] requiredFeatures,
            Bundle options) {
        final Intent intent = new Intent(this.context, AuthenticationActivity.class);
        intent.putExtra("ch.idinfo.android.core2.AuthtokenType", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        final Intent intent = new Intent(this.context, AuthenticationActivity.class);
        intent.putExtra("ch.idinfo.android.core2.Username", account.name);
        intent.putExtra("ch.idinfo.android.core2.ConfirmCredentials", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        // Other token types get an error bundle at once, without any screen.
        if (!authTokenType.equals("ch.idinfo.android.core2")) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        // No cached token is returned here; the activity always runs, and on success it returns
        // the stored password as the token.
        final Intent intent = new Intent(this.context, AuthenticationActivity.class);
        intent.putExtra("ch.idinfo.android.core2.Username", account.name);
        intent.putExtra("ch.idinfo.android.core2.AuthtokenType", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        if (authTokenType.equals("ch.idinfo.android.core2"))
            return this.context.getString(R.string.IdMobility);
        else
            return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        // The authenticator response extra lets the activity's finish() report the result.
        final Intent intent = new Intent(this.context, AuthenticationActivity.class);
        intent.putExtra("ch.idinfo.android.core2.Username", account.name);
        intent.putExtra("ch.idinfo.android.core2.AuthtokenType", authTokenType);
        // Setting the flag to false sends the activity through finishLogin, which replaces the
        // password and may return a token.
        intent.putExtra("ch.idinfo.android.core2.ConfirmCredentials", false);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
