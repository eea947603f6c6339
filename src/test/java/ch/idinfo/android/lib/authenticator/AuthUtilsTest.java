/*
 * Checks how AuthUtils finds the app's account, compares the server version and sets up
 * credentials, using accounts added directly to Robolectric's AccountManager. The add helper
 * creates an account of the core2 type and stores a server URL in its user data only when one is
 * given. An account without that URL is expected to be rejected and, as the test asserts, to be
 * gone afterwards.
 */
package ch.idinfo.android.lib.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import ch.idinfo.android.lib.rest.GZipRestTemplate;
import ch.idinfo.android.lib.rest.UriUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthUtilsTest {
	private final android.app.Application device = RuntimeEnvironment.getApplication();
	private final AccountManager am = AccountManager.get(device);

	/**
	 * The server URL goes under UserDataServerUrl only when it is non-null, so passing null
	 * creates an account that getAccount must not accept.
	 */
	private Account add(String name, String password, String serverUrl) {
		final Account account = new Account(name, "ch.idinfo.android.core2");
		final Bundle userData = new Bundle();
		if (serverUrl != null) {
			userData.putString("UserDataServerUrl", serverUrl);
		}
		am.addAccountExplicitly(account, password, userData);
		return account;
	}

	/**
	 * Passes only when getAccount throws AuthenticatorException; if an account is returned, the
	 * test reaches fail().
	 */
	private void assertNoAccount() {
		try {
			AuthUtils.getAccount(device, false);
			fail();
		} catch (AuthenticatorException expected) {
		}
	}

	@Test
	public void anAccountNeedsItsServer() throws Exception {
		assertNoAccount();
		add("marie", "Soleil-2024", null);
		assertNoAccount();
		// No account of the type remains after the rejected lookup, so getAccount is expected to
		// remove an account that lacks a server URL.
		assertEquals(0, am.getAccountsByType("ch.idinfo.android.core2").length);
		final Account marie = add("marie", "Soleil-2024", "https://idweb.example.ch");
		assertEquals(marie, AuthUtils.getAccount(device, false));
	}

	@Test
	public void serverVersion() {
		final Account marie = add("marie", "Soleil-2024", "https://idweb.example.ch");
		// With no IdWebVersion set, the check is false. With 4301 stored, it holds for 4235 and
		// for 4301 but not for 4302, so it acts as stored >= wanted. A non-numeric stored version
		// is expected to pass even for 9999.
		assertFalse(AuthUtils.idWebFromVersion(device, 4235));
		am.setUserData(marie, "IdWebVersion", "4301");
		assertTrue(AuthUtils.idWebFromVersion(device, 4235));
		assertTrue(AuthUtils.idWebFromVersion(device, 4301));
		assertFalse(AuthUtils.idWebFromVersion(device, 4302));
		am.setUserData(marie, "IdWebVersion", "Dév.");
		assertTrue(AuthUtils.idWebFromVersion(device, 9999));
	}

	@Test
	public void credentialsOfTheAccount() {
		android.provider.Settings.Secure.putString(device.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
		final Account marie = add("marie", "Soleil-2024", "https://idweb.example.ch/");
		assertFalse(AuthUtils.isAzure(am, marie));
		// The stored URL has a trailing slash and still gives a base URI ending in /r. The basic
		// auth header is the Base64 of name:password encoded with NO_WRAP.
		AuthUtils.initServerUriAndCredentialsFromAccount(device, marie);
		assertEquals("https://idweb.example.ch/r", UriUtils.BASE_URI);
		final Intent intent = new Intent();
		GZipRestTemplate.putAuthBasicHeader(intent);
		assertEquals("Basic " + Base64.encodeToString("marie:Soleil-2024".getBytes(), Base64.NO_WRAP),
				intent.getBundleExtra("com.android.browser.headers").getString("Authorization"));

		// Setting CredentialsType to azure flips isAzure, and getMsal then carries the client and
		// tenant ids read from user data.
		am.setUserData(marie, "CredentialsType", "azure");
		am.setUserData(marie, "AzureClientId", "6f1c-core2");
		am.setUserData(marie, "AzureTenantId", "idinfo-tenant");
		assertTrue(AuthUtils.isAzure(am, marie));
		assertEquals("6f1c-core2", AuthUtils.getMsal(am, marie).getClientId());
		assertEquals("idinfo-tenant", AuthUtils.getMsal(am, marie).getTenantId());
	}
}
