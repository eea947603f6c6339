/*
 * Exercises CoreProvider through the application's ContentResolver, covering module rows keyed by
 * flow_name, app rows and the database chosen for each account and server. signIn replaces every
 * account of the core2 type with a single one carrying a server URL, then has the provider reset
 * its database, so later calls work on the store for that account. Helpers insert module rows and
 * read one column of a query back as strings.
 */
package ch.idinfo.android.core2.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private final AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());

	private Account signIn(String name, String serverUrl) {
		// Removing every account of the type first leaves only the one added below.
		for (Account a : am.getAccountsByType("ch.idinfo.android.core2")) {
			am.removeAccountExplicitly(a);
		}
		final Account account = new Account(name, "ch.idinfo.android.core2");
		final Bundle userData = new Bundle();
		userData.putString("UserDataServerUrl", serverUrl);
		am.addAccountExplicitly(account, "secret", userData);
		((CoreProvider) resolver.acquireContentProviderClient("ch.idinfo.android.core2").getLocalContentProvider()).resetDatabase();
		return account;
	}

	private List<String> column(Uri uri, String column, String order) {
		final List<String> values = new ArrayList<>();
		// The projection holds only the requested column, so that column is read at index 0.
		try (Cursor c = resolver.query(uri, new String[]{column}, null, null, order)) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		}
		return values;
	}

	private void module(String flowName, String nom) {
		final ContentValues values = new ContentValues();
		values.put("flow_name", flowName);
		values.put("nom", nom);
		resolver.insert(CoreContract.Modules.CONTENT_URI, values);
	}

	@Test
	public void modulesByKeyAndName() {
		signIn("marie", "https://idweb.example.ch/prod");
		module("notesfrais", "Notes de frais");
		module("agenda", "agenda");
		// Sorting on upper(nom) ignores case, so "agenda" comes first. A plain binary order would
		// put "Notes de frais" first, because 'N' (78) sorts before 'a' (97).
		assertEquals(Arrays.asList("agenda", "Notes de frais"), column(CoreContract.Modules.CONTENT_URI, "nom", "upper(nom)"));
		// The path segment after the collection is the flow_name key, not a numeric id.
		final Uri agenda = Uri.withAppendedPath(CoreContract.Modules.CONTENT_URI, "agenda");
		assertEquals(Arrays.asList("agenda"), column(agenda, "nom", null));
		try {
			// A second row with the same flow_name is refused with SQLException.
			module("agenda", "Agenda");
			fail();
		} catch (SQLException expected) {
		}

		final ContentValues nom = new ContentValues();
		nom.put("nom", "Agenda");
		// An update through the key URI changes exactly one row.
		assertEquals(1, resolver.update(agenda, nom, null, null));
		try {
			// An update on the whole collection is refused with IllegalAccessError, even when a
			// selection is given.
			resolver.update(CoreContract.Modules.CONTENT_URI, nom, "nom = ?", new String[]{"Agenda"});
			fail();
		} catch (IllegalAccessError expected) {
		}
		assertEquals(1, resolver.delete(agenda, null, null));
		assertEquals(Arrays.asList("Notes de frais"), column(CoreContract.Modules.CONTENT_URI, "nom", null));
		try {
			// A path the provider does not match is rejected with IllegalArgumentException.
			resolver.query(Uri.parse("content://ch.idinfo.android.core2/users"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void insertedRowIsAddressedByTheReturnedUri() {
		signIn("marie", "https://idweb.example.ch/prod");
		final ContentValues values = new ContentValues();
		values.put("flow_name", "agenda");
		values.put("nom", "Agenda");
		// insert returns a URI that queries back the row it wrote.
		final Uri agenda = resolver.insert(CoreContract.Modules.CONTENT_URI, values);
		assertEquals(Arrays.asList("Agenda"), column(agenda, "nom", null));
	}

	@Test
	public void oneDatabasePerAccountAndServer() {
		signIn("marie", "https://idweb.example.ch/prod");
		final ContentValues ged = new ContentValues();
		ged.put("package_name", "ch.idinfo.android.ged");
		resolver.insert(CoreContract.Apps.CONTENT_URI, ged);

		// Checks that data is kept per account name and server. The same name on another server
		// and another name on the same server each see an empty table, while returning to the
		// first pair finds its row again.
		signIn("marie", "https://idweb.example.ch/test");
		assertEquals(Arrays.asList(), column(CoreContract.Apps.CONTENT_URI, "package_name", null));
		signIn("paul", "https://idweb.example.ch/prod");
		assertEquals(Arrays.asList(), column(CoreContract.Apps.CONTENT_URI, "package_name", null));
		signIn("marie", "https://idweb.example.ch/prod");
		assertEquals(Arrays.asList("ch.idinfo.android.ged"), column(CoreContract.Apps.CONTENT_URI, "package_name", null));
	}
}
