/*
 * Base activity that resolves the signed-in account before a subclass builds its screen. Its final
 * onCreate installs the Joda time-zone provider, loads the account through AuthUtils, sets the
 * REST base URI and credentials from it, then calls onCreateSuccess. If the account lookup throws,
 * it shows the lib_authfailure layout instead and the subclass hook is not called. On a fresh
 * start it also requests the permissions a subclass lists in getPermissions.
 */
package ch.idinfo.android.lib.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ch.idinfo.android.lib.R;
import ch.idinfo.android.lib.jodatime.FastDateTimeZoneProvider;

public abstract class AbstractSecuredAppCompatActivity extends AppCompatActivity {
    protected Account mAccount;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use Joda Replacement Time Zone Provider
        System.setProperty("org.joda.time.DateTimeZone.Provider",
                FastDateTimeZoneProvider.class.getName());

        try {
            mAccount = AuthUtils.getAccount(this);
        } catch (AuthenticatorException e) {
            onCreateFailure(savedInstanceState);
        }

        if (mAccount != null) {
            if (Log.isLoggable("moblib", Log.DEBUG)) {
                Log.d("moblib", "User: " + mAccount.name);
            }
            // Runs before onCreateSuccess so the subclass can make REST calls with the account's
            // server and credentials already in place.
            AuthUtils.initServerUriAndCredentialsFromAccount(this, mAccount);
            onCreateSuccess(savedInstanceState);

            // Only on first creation; a recreated activity, for example after rotation, does not
            // prompt again.
            if (savedInstanceState == null) {
                String[] permissions = getPermissions();
                if (permissions != null && permissions.length > 0) {
                    for (String permission : permissions) {
                        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                            // Requests the whole list with code 990 as soon as any one permission
                            // is missing, then stops checking.
                            ActivityCompat.requestPermissions(this, permissions, 990);
                            return;
                        }
                    }
                }
            }
        }
    }

    private void onCreateFailure(Bundle savedInstanceState) {
        setContentView(R.layout.lib_authfailure);
    }

    /**
     * Subclasses override this to list runtime permissions; null or an empty array skips the
     * request.
     */
    protected String[] getPermissions() {
        return null;
    }

    protected abstract void onCreateSuccess(Bundle savedInstanceState);
}
