package ch.idinfo.android.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands AccountManager the binder of the account authenticator (intent action
 * android.accounts.AccountAuthenticator, described by @xml/authenticator).
 */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Authenticator(this).getIBinder();
    }
}
