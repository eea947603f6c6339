package ch.idinfo.android.lib.sqlite;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.ContentProvider;

import ch.idinfo.android.lib.authenticator.AuthUtils;

public abstract class AbstractSecuredContentProvider extends ContentProvider {

	/**
	 * Final so subclasses do no setup here; the database is opened lazily by getOpenHelper
	 * instead.
	 */
	@Override
	public final boolean onCreate() {
		// Rien à initialiser
		return true;
	}

	// --------------------------------------------------------------------------------------------
	// Database and accounts
	// --------------------------------------------------------------------------------------------

	private AbstractSQLiteOpenHelper mOpenHelper;

	public synchronized AbstractSQLiteOpenHelper getOpenHelper() {
		// Récupère le compte utilisateur et ouvre la base de données
		if (null == mOpenHelper) {
			try {
				Account account = AuthUtils.getAccount(getContext(), false);
				mOpenHelper = createOpenHelper(account);
			} catch (AuthenticatorException e) {
				// Pas de compte : la base reste non ouverte
			}
		}
		// Null while no account exists. Each later call tries again, because the field stays null
		// until an account is found.
		return mOpenHelper;
	}

	protected abstract AbstractSQLiteOpenHelper createOpenHelper(Account account);
}
