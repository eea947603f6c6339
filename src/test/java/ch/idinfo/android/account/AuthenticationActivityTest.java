/*
 * Drives the sign-in screen against an IdWeb stub started fresh for each test, then checks what
 * ends up in AccountManager and in the stub's store. Each test first goes through serverPage,
 * which types the server address and waits for the credentials page. From there it signs in with a
 * password, through Azure, or from an intent handed out by the account authenticator. setUp
 * prepares the device through Host and opens the stub that the stored server URL points at;
 * tearDown clears the Azure sign-in and stops the stub, so each test starts empty.
 */
package ch.idinfo.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import ch.idinfo.android.Host;
import ch.idinfo.android.core2.R;
import ch.idinfo.idweb.stub.IdWebStub;

import com.fasterxml.jackson.databind.JsonNode;
import com.microsoft.identity.client.PublicClientApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-in through the login screen (password, Azure) and through the account authenticator. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
	private IdWebStub idWeb;
	private AccountManager am;

	@Before
	public void setUp() throws Exception {
		idWeb = Host.start();
		am = AccountManager.get(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// setSignIn is called on the class, so what signInThroughAzure gives it would outlive that
		// test unless it is cleared here.
		PublicClientApplication.setSignIn(null, null);
		idWeb.stop();
	}

	/** Enters the server URL as a user types it and goes to the credentials page. */
	private AuthenticationActivity serverPage(Intent intent) {
		final AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
		((TextView) auth.findViewById(R.id.serverUrl)).setText("localhost:" + idWeb.port());
		auth.findViewById(R.id.nextButton).performClick();
		final ViewSwitcher pages = auth.findViewById(R.id.viewSwitcher);
		// The page switches after background work, so the test polls until child 1, the
		// credentials page, is shown.
		Host.waitFor(() -> pages.getDisplayedChild() == 1);
		return auth;
	}

	private static void login(AuthenticationActivity auth, String user, String password) {
		((TextView) auth.findViewById(R.id.username)).setText(user);
		((TextView) auth.findViewById(R.id.password)).setText(password);
		auth.findViewById(R.id.loginButton).performClick();
	}

	private JsonNode lastAuthentication() {
		// Reads the newest entry of the list; an empty list makes get(-1) throw
		// IndexOutOfBoundsException.
		return idWeb.store().list("authentications").get(idWeb.store().list("authentications").size() - 1);
	}

	@Test
	public void signInWithPasswordAfterARefusal() {
		final AuthenticationActivity auth = serverPage(new Intent());
		// With no tenant stored in the stub, the Azure button is expected to stay hidden.
		assertEquals(View.GONE, auth.findViewById(R.id.msalButton).getVisibility());

		// A wrong password comes first: the refusal must show the 401 message, create no account
		// and leave the result cancelled, and the same screen then takes the second try.
		login(auth, Host.USER, "Soleil-2023");
		final TextView error = auth.findViewById(R.id.error);
		Host.waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertTrue(error.getText().toString().startsWith("Connexion refusée\n401"));
		assertEquals(0, am.getAccountsByType("ch.idinfo.android.core2").length);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());

		login(auth, Host.USER, Host.PASSWORD);
		Host.waitFor(auth::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		final Account account = am.getAccountsByType("ch.idinfo.android.core2")[0];
		assertEquals(Host.USER, account.name);
		assertEquals(Host.PASSWORD, am.getPassword(account));
		assertEquals("http://localhost:" + idWeb.port(), am.getUserData(account, "UserDataServerUrl"));
		// A password account carries no CredentialsType, unlike the Azure one, which stores azure.
		assertEquals(null, am.getUserData(account, "CredentialsType"));
		assertEquals(Host.USER, lastAuthentication().path("login").asText());
		assertEquals(1, lastAuthentication().path("connection").path("terminal").path("typeTerminal").asInt());
	}

	@Test
	public void signInThroughAzure() {
		// A stored tenant makes the screen offer Azure, and its clientId and tenantId end up in
		// the account's user data.
		idWeb.store().add("tenants", "{\"clientId\":\"6f1c-core2\",\"tenantId\":\"idinfo-tenant\"}");
		PublicClientApplication.setSignIn("paul", "paul-azure-token-5c1e");
		final AuthenticationActivity auth = serverPage(new Intent());
		final View msal = auth.findViewById(R.id.msalButton);
		// The button turns visible only after background work, so it is awaited rather than
		// asserted at once.
		Host.waitFor(() -> msal.getVisibility() == View.VISIBLE);

		msal.performClick();
		Host.waitFor(auth::isFinishing);
		final Account account = am.getAccountsByType("ch.idinfo.android.core2")[0];
		assertEquals("paul", account.name);
		// The token returned by the Azure sign-in is stored as the account's password.
		assertEquals("paul-azure-token-5c1e", am.getPassword(account));
		assertEquals("azure", am.getUserData(account, "CredentialsType"));
		assertEquals("6f1c-core2", am.getUserData(account, "AzureClientId"));
		assertEquals("idinfo-tenant", am.getUserData(account, "AzureTenantId"));
		assertEquals("paul", lastAuthentication().path("login").asText());

		// The launcher then syncs with the token that MSAL keeps
		final ch.idinfo.android.core2.Application app = Robolectric.buildActivity(ch.idinfo.android.core2.Application.class).setup().get();
		final ViewSwitcher loading = app.findViewById(R.id.loadingSwitcher);
		Host.waitFor(() -> loading.getDisplayedChild() == 1);
		// Three module tiles show once the launcher has synced with paul's account.
		assertEquals(3, ((android.widget.GridView) app.findViewById(R.id.modules)).getAdapter().getCount());
		assertEquals("paul", idWeb.store().list("syncs").get(0).path("login").asText());
	}

	@Test
	public void addAccountThroughTheAuthenticator() throws Exception {
		// The authenticator's binder checks that the caller holds ACCOUNT_MANAGER and refuses the
		// call otherwise.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		final IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(AuthenticatorService.class).create().get()
						.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		final Bundle[] results = new Bundle[2];
		final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle value) {
				// The first result, the one holding the intent, goes to slot 0, and the later one,
				// sent when the activity finishes, goes to slot 1.
				results[results[0] == null ? 0 : 1] = value;
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				throw new AssertionError(errorMessage);
			}
		};
		authenticator.addAccount(response, "ch.idinfo.android.core2", "ch.idinfo.android.core2", null, new Bundle());

		final Intent intent = results[0].getParcelable(AccountManager.KEY_INTENT);
		final AuthenticationActivity auth = serverPage(intent);
		login(auth, Host.USER, Host.PASSWORD);
		Host.waitFor(auth::isFinishing);
		assertEquals(Host.USER, results[1].getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals("ch.idinfo.android.core2", results[1].getString(AccountManager.KEY_ACCOUNT_TYPE));
		// The auth token handed back to the caller is the password itself.
		assertEquals(Host.PASSWORD, results[1].getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals(1, am.getAccountsByType("ch.idinfo.android.core2").length);
	}
}
