/*
 * Signs a user into a server account, either with a username and password or with a Microsoft
 * identity (MSAL) access token, then stores the result in AccountManager. New accounts start on a
 * URL screen: download fetches the server's msal.json in the background, then switches to the
 * login screen and, if a config exists, builds the MSAL client. Existing accounts skip that screen
 * and take the server URL from the account. Both sign-in paths fill mUsername and mPassword and
 * call login2, which posts a connection to the server. On success, finishLogin or
 * finishConfirmCredentials store the credentials, and finish reports the result bundle to the
 * authenticator response.
 */
package ch.idinfo.android.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.core2.R;
import ch.idinfo.android.core2.provider.CoreProvider;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.authenticator.MsalUtils;
import ch.idinfo.android.lib.rest.GZipRestTemplate;
import ch.idinfo.android.lib.rest.UriUtils;
import ch.idinfo.android.lib.sync.SyncUtils;
import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.rest.user.AuthConnection;
import ch.idinfo.rest.user.Msal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuthenticationActivity extends AppCompatActivity {
    /**
     * True when no username extra was passed. The URL and username fields are then editable, and
     * finishLogin creates a new account instead of replacing a password.
     */
    protected boolean mRequestNewAccount;
    /**
     * Response from the account framework. finish reports to it once and then clears it.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    /**
     * Bundle that finish sends to the response. If it is still null at finish, a cancellation is
     * reported instead.
     */
    private Bundle mResultBundle = null;
    /**
     * When set, a successful sign-in goes to finishConfirmCredentials instead of finishLogin.
     */
    private boolean mConfirmCredentials;


    private String mUsername;
    /**
     * Holds the typed password or, after MSAL success, the access token. Either one is what gets
     * stored as the account password.
     */
    private String mPassword;
    private AccountManager mAccountManager;
    /**
     * MSAL settings read from the server's msal.json or from the existing account. Null when the
     * server offers none.
     */
    private Msal mMsal;

    private ISingleAccountPublicClientApplication mMsalClientApp;
    /**
     * Non-null means the current attempt authenticates with a bearer token. login() resets it so a
     * typed password is sent as basic credentials.
     */
    private IAuthenticationResult mMsalResult;

    private String mServerUrl;
    private String mAuthtokenType;
    private TextView mServerUrlText;
    private TextView mUsernameText;
    private TextView mPasswordText;
    private TextView mErrorText;
    private ViewSwitcher mViewSwitcher;
    /**
     * The running authentication task, or null. onCreateOptionsMenu uses it to choose the menu
     * that offers cancel.
     */
    private AsyncTask mTask;
    private ProgressBar mProgress;
    private Button mMsalButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // Tells the account framework the request is being handled interactively.
        if (mAccountAuthenticatorResponse != null)
            mAccountAuthenticatorResponse.onRequestContinued();


        ActionBar actionBar = Screens.dialogWhenLargeWithActionBar(this);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mAccountManager = AccountManager.get(this);
        mAuthtokenType = getIntent().getStringExtra("ch.idinfo.android.core2.AuthtokenType");
        mConfirmCredentials = getIntent().getBooleanExtra("ch.idinfo.android.core2.ConfirmCredentials", false);

        mUsername = getIntent().getStringExtra("ch.idinfo.android.core2.Username");

        // A missing username means adding an account. Otherwise an existing account is being
        // updated or confirmed.
        mRequestNewAccount = mUsername == null;

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        this.setContentView(R.layout.activity_authentication);

        this.mServerUrlText = findViewById(R.id.serverUrl);
        // Prefills the last URL that onStop saved.
        this.mServerUrlText.setText(prefs.getString("url", null));
        this.mUsernameText = findViewById(R.id.username);
        if (!mRequestNewAccount) {
            this.mServerUrlText.setEnabled(false);
            this.mUsernameText.setEnabled(false);
            this.mUsernameText.setText(getIntent().getStringExtra("ch.idinfo.android.core2.Username"));
        }
        this.mPasswordText = findViewById(R.id.password);
        // Done on the password keyboard starts login. Returning true consumes every editor action,
        // not just Done.
        this.mPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                }
                return true;
            }
        });

        this.mErrorText = findViewById(R.id.error);
        // The caller can open the screen with a message, which is shown as an error.
        String message = getIntent().getStringExtra("ch.idinfo.android.core2.Message");
        if (!TextUtils.isEmpty(message)) {
            mErrorText.setText(message);
            mErrorText.setVisibility(View.VISIBLE);
        }

        this.mViewSwitcher = findViewById(R.id.viewSwitcher);
        this.mProgress = findViewById(R.id.progress);
        // nextButton belongs to the URL screen (child 0) and loginButton to the credentials screen
        // (child 1).
        this.findViewById(R.id.nextButton).setOnClickListener(v -> download());
        this.findViewById(R.id.loginButton).setOnClickListener(v -> login());


        this.mMsalButton = findViewById(R.id.msalButton);
        this.mMsalButton.setOnClickListener(v -> acquireMsalToken());

        // Azure accounts show progress and start MSAL sign-in at once. Other accounts go straight
        // to the password screen.
        if (!mRequestNewAccount) {
            Account account = AuthUtils.getAccountSilently(this);
            mServerUrl = mAccountManager.getUserData(account, "UserDataServerUrl");

            if (AuthUtils.isAzure(mAccountManager, account)) {
                mProgress.setVisibility(View.VISIBLE);
                mMsal = AuthUtils.getMsal(mAccountManager, account);
                initMsalClientApp(true);
            } else
                mViewSwitcher.showNext();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu on the URL screen. On the login screen the running menu replaces the normal one
        // while mTask exists.
        if (mViewSwitcher.getDisplayedChild() == 1)
            getMenuInflater().inflate(
                    mTask != null ? R.menu.menu_running : R.menu.menu_authentication, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // commit writes synchronously, so the URL is stored before the activity stops.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        prefs.edit()
                .putString("url", this.mServerUrlText.getText().toString())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.cancel) {
            cancel();
            return true;
        } else if (itemId == R.id.login) {
            login();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the keyboard and normalises the URL with UriUtils.startWithHttp. Nothing is fetched if
     * the field is empty.
     */
    private void download() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.mServerUrlText.getWindowToken(), 0);

        // Writing back to the field shows the user the normalised URL, and onStop saves that form.
        this.mServerUrlText.setText(UriUtils.startWithHttp(this.mServerUrlText.getText()));
        mServerUrl = this.mServerUrlText.getText().toString();

        if (checkNotEmpty(this.mServerUrl, getString(R.string.MsgVeuillezSaisirUrlComplete)))
            download2();
    }

    /**
     * Loads the server's MSAL config on a single-thread executor, then posts the outcome to the
     * main looper to update the views.
     */
    private void download2() {
        mProgress.setVisibility(View.VISIBLE);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // strForWellKnown builds its URL from this base URI, so it must be set first.
            UriUtils.initBaseUri(mServerUrl);

            String message = null;

            try {
                ObjectMapper mapper = new ObjectMapper();
                mMsal = mapper.readValue(new URL(UriUtils.strForWellKnown("msal.json")), Msal.class);
                MsalUtils.saveMsalConfigFile(this, mMsal);
            } catch (FileNotFoundException e) {
                mMsal = null;
                MsalUtils.getMsalConfigFile(this).delete();
            } catch (Throwable e) {
                Log.e("idmobile", e.getMessage(), e);
                message = getString(R.string.ConnexionRefusee) + "\n" + e.getMessage();
            }

            String finalMessage = message;
            handler.post(() -> {
                mProgress.setVisibility(View.INVISIBLE);
                if (finalMessage == null) {
                    if (mMsal != null)
                        initMsalClientApp(false);
                    // The switch happens even without MSAL, leaving password sign-in available.
                    mViewSwitcher.showNext();
                    supportInvalidateOptionsMenu();
                } else {
                    this.mErrorText.setText(finalMessage);
                    this.mErrorText.setVisibility(View.VISIBLE);
                }
            });
        });
        // shutdown lets the queued task run to the end and then releases the thread.
        executor.shutdown();
    }

    /**
     * Builds the single-account MSAL client from the saved config file. The MSAL button appears
     * only once the client exists. Errors are only logged, so the button stays hidden and only the
     * password path remains. With acquireMsalTokenDirectly, sign-in starts immediately, as
     * onCreate does for Azure accounts.
     */
    private void initMsalClientApp(boolean acquireMsalTokenDirectly) {
        PublicClientApplication.createSingleAccountPublicClientApplication(this,
                MsalUtils.getMsalConfigFile(this),
                new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(ISingleAccountPublicClientApplication application) {
                        mMsalClientApp = application;
                        mMsalButton.setVisibility(View.VISIBLE);
                        if (acquireMsalTokenDirectly)
                            acquireMsalToken();
                    }

                    @Override
                    public void onError(MsalException exception) {
                        Log.e("idmobile", exception.getMessage(), exception);
                    }
                });
    }

    /**
     * On success, the MSAL account name and access token become the username and password, and
     * login2 checks them against the server.
     */
    private void acquireMsalToken() {
        MsalUtils.acquireTokenAsync(this, mMsal, mMsalClientApp, new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                mMsalResult = authenticationResult;
                mUsername = mMsalResult.getAccount().getUsername();
                AuthenticationActivity.this.mPassword = mMsalResult.getAccessToken();
                AuthenticationActivity.this.login2();
            }

            @Override
            public void onError(MsalException exception) {
                Log.e("idmobile", exception.getMessage(), exception);
                // Shows the error code, not the message text.
                mErrorText.setText(exception.getErrorCode());
                mErrorText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancel() {
                // Cancelling closes the screen only for an existing account. A new user can still
                // use the password fields.
                if (!mRequestNewAccount)
                    finish();
            }
        });
    }

    /**
     * The username is read from the field only for new accounts; existing accounts keep the one
     * from the intent. Only the username is checked for emptiness, so an empty password is still
     * sent.
     */
    private void login() {
        if (mRequestNewAccount)
            this.mUsername = this.mUsernameText.getText().toString().trim();

        this.mPassword = this.mPasswordText.getText().toString();

        if (checkNotEmpty(mUsername, getString(R.string.MsgVeuillezSaisirCodeUtilisateur))) {
            mMsalResult = null;
            login2();
        }
    }

    /**
     * Returns false and shows the message for null or empty input. Otherwise it clears any earlier
     * error.
     */
    private boolean checkNotEmpty(String value, String message) {
        if (TextUtils.isEmpty(value)) {
            this.mErrorText.setText(message);
            this.mErrorText.setVisibility(View.VISIBLE);
            return false;
        } else {
            this.mErrorText.setText(null);
            this.mErrorText.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * Authenticates in the background. doInBackground returns null on success or an error text,
     * and onPostExecute branches on that.
     */
    private void login2() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        mTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                UriUtils.initBaseUri(mServerUrl);
                GZipRestTemplate rest = GZipRestTemplate.getSharedInstance();
                // MSAL sign-ins send a bearer header. Otherwise the template is given the username
                // and password.
                if (mMsalResult != null)
                    rest.setAuthorizationSupplier(AuthenticationActivity.this,
                            () -> "Bearer " + mMsalResult.getAccessToken());
                else
                    rest.setAuthorizationSupplier(AuthenticationActivity.this, mUsername, mPassword);

                try {
                    rest.postForLocation(UriUtils.uriFor("/connection/authenticate"), createAuthConnection());
                    return null;
                } catch (Throwable e) {
                    Log.e("idmobile", e.getMessage(), e);
                    // Every exception counts as a refused connection, and its message is appended
                    // for display.
                    return getString(R.string.ConnexionRefusee) + "\n" + e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String message) {
                // Clearing mTask lets the menu return from its running state.
                mTask = null;
                mProgress.setVisibility(View.INVISIBLE);
                if (message == null) {
                    setResult(Activity.RESULT_OK);
                    // Confirmation only replaces the stored password. A normal login also creates
                    // or updates the account and shows a toast.
                    if (!mConfirmCredentials) {
                        finishLogin();
                        Toast.makeText(AuthenticationActivity.this,
                                getString(R.string.ConnexionAcceptee), Toast.LENGTH_LONG)
                                .show();
                    } else
                        finishConfirmCredentials();

                    // After any successful authentication, the provider's database is reset
                    // through its local instance. The finish calls above do not stop this block
                    // from running.
                    ContentResolver contentResolver = getContentResolver();
                    ContentProviderClient contentProviderClient =
                            contentResolver.acquireContentProviderClient("ch.idinfo.android.core2");
                    CoreProvider coreProvider = (CoreProvider) contentProviderClient.getLocalContentProvider();
                    coreProvider.resetDatabase();
                    contentProviderClient.release();
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    Toast.makeText(AuthenticationActivity.this,
                            getString(R.string.ConnexionRefusee), Toast.LENGTH_LONG)
                            .show();
                    mErrorText.setText(message);
                    mErrorText.setVisibility(View.VISIBLE);
                    // Refreshes the menu now that mTask is null.
                    supportInvalidateOptionsMenu();
                }
            }
        }.execute();

        // Refreshes after mTask is assigned, so the running menu with cancel appears.
        supportInvalidateOptionsMenu();
    }

    private AuthConnection createAuthConnection() {
        AuthConnection conn = new AuthConnection();
        // SyncUtils fills in the connection and terminal details sent with the authenticate
        // request.
        SyncUtils.completeConnection(conn, this);
        SyncUtils.completeConnectionTerminal(conn, this);
        return conn;
    }

    private void cancel() {
        if (mTask != null) {
            // The true argument allows the worker thread to be interrupted. A cancelled AsyncTask
            // does not call onPostExecute, so the cleanup is done here.
            mTask.cancel(true);
            mTask = null;
        }
        mProgress.setVisibility(View.INVISIBLE);
        supportInvalidateOptionsMenu();
    }

    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    /**
     * Every exit, including home and back, reports to the response exactly once: the result bundle
     * if set, otherwise a cancel error. Nulling the response prevents a second report.
     */
    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            if (mResultBundle != null)
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            else
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");

            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    /**
     * Replaces the password, or token, on the existing account and reports a boolean true result.
     */
    private void finishConfirmCredentials() {
        Account account = new Account(mUsername, "ch.idinfo.android.core2");
        mAccountManager.setPassword(account, mPassword);
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, true);
        this.setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * New accounts store the server URL and, for MSAL sign-ins, the credential type and client and
     * tenant ids, which onCreate later reads back through AuthUtils. Existing accounts only get
     * their password replaced.
     */
    private void finishLogin() {
        Account account = new Account(mUsername, "ch.idinfo.android.core2");
        if (mRequestNewAccount) {
            Bundle userData = new Bundle();
            userData.putString("UserDataServerUrl", mServerUrl);

            if (mMsalResult != null) {
                userData.putString("CredentialsType", "azure");
                userData.putString("AzureClientId", mMsal.getClientId());
                userData.putString("AzureTenantId", mMsal.getTenantId());
            }

            mAccountManager.addAccountExplicitly(account, mPassword, userData);
        } else
            mAccountManager.setPassword(account, mPassword);

        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "ch.idinfo.android.core2");
        // The password is returned as the auth token only when the caller asked for this account's
        // token type.
        if (this.mAuthtokenType != null
                && this.mAuthtokenType.equals("ch.idinfo.android.core2"))
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, mPassword);
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }
}
