/*
 * Main screen listing modules in a grid: native modules whose package appears in the provider's
 * Apps table, then web modules from its Modules table. onCreate loads the account and server
 * credentials, then sync runs in the background. If packages must be uninstalled, sync opens
 * AppUninstallActivity first; otherwise it syncs data with IdWebRestSync. On native builds,
 * updateModules also checks for package updates and opens AppInstallActivity. Login runs when
 * there is no account or the server answers 401, and onActivityResult resumes sync after login or
 * uninstall. ModuleAdapter rebuilds its list from the provider on each resume and after each
 * background task, and a grid click starts the chosen module.
 */
package ch.idinfo.android.core2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import ch.idinfo.android.account.AuthenticationActivity;
import ch.idinfo.android.core2.provider.CoreContract;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.lib.util.NatifUtils;
import ch.idinfo.android.module.AppInstallActivity;
import ch.idinfo.android.module.AppUninstallActivity;
import ch.idinfo.android.module.IModule;
import ch.idinfo.android.module.IdWebRestSync;
import ch.idinfo.android.module.ModuleNatif;
import ch.idinfo.android.module.ModuleWeb;
import ch.idinfo.android.module.PackageUtils;
import ch.idinfo.rest.core.AppVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.LocalDate;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class Application extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Request codes for startActivityForResult. The install and uninstall codes also tag the Pair
	 * results that background tasks hand to onPostExecute.
	 */
	private static final int REQUEST_DO_LOGIN = 1;
	private static final int REQUEST_PACKAGES_INSTALL = 2;
	private static final int REQUEST_PACKAGES_UNINSTALL = 3;
	private static final int PACKAGE_INSTALLER_FOR_UPDATES = 200;

	/**
	 * Account in use; reassigned after login and null when none is found.
	 */
	private Account mAccount;
	private ModuleAdapter mAdapter;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_core);

		final GridView gridView = findViewById(R.id.modules);
		gridView.setAdapter(mAdapter = new ModuleAdapter());
		gridView.setOnItemClickListener(this);

		try {
			// If this throws AuthenticatorException, the action bar and sync are skipped; the
			// login screen starts, and onActivityResult continues with REQUEST_DO_LOGIN.
			AuthUtils.initServerUriAndCredentialsFromAccount(this, mAccount = AuthUtils.getAccount(this, false));

			initActionBar();

			sync();
		} catch (final AuthenticatorException ex) {
			startActivityForResult(new Intent(this, AuthenticationActivity.class), REQUEST_DO_LOGIN);
		}
	}

	private void initActionBar() {
		final ActionBar ab = getSupportActionBar();
		// Without a support action bar, the account name goes into the window title; with one, it
		// becomes the subtitle under a fixed title.
		if (ab == null) {
			if (mAccount == null) {
				setTitle(R.string.IdMobility);
			} else {
				setTitle("  [" + mAccount.name + "]");
			}
		} else {
			ab.setDisplayShowHomeEnabled(true);
			ab.setLogo(R.mipmap.icon_core);
			ab.setDisplayUseLogoEnabled(true);
			ab.setTitle(R.string.Mobility);
			if (mAccount != null) {
				ab.setSubtitle(mAccount.name);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// false means the loading switcher flips only if at least one module is found.
		mAdapter.onResume(false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private void sync() {
		// Si aucun paquet n'est à désinstaller, établir la connexion au serveur et synchroniser les données
		new AsyncTask<Void, Void, Object>() {

			@Override
			protected Object doInBackground(final Void... params) {
				// Pending uninstalls take precedence: the data sync is skipped and the list is
				// returned so onPostExecute can open the uninstall screen. After RESULT_OK, sync
				// runs again and rechecks.
				ArrayList<String> appsForUninstall = PackageUtils.appsForUninstall(Application.this);
				if (!appsForUninstall.isEmpty()) {
					return Pair.create(REQUEST_PACKAGES_UNINSTALL, appsForUninstall);
				}
				try {
					new IdWebRestSync(Application.this, this).sync();
				} catch (final HttpClientErrorException ex) {
					// Only a 401 sends the user back to login, prefilled with the account name and
					// the refusal message. Other errors are only logged, and the grid shows what
					// the provider already holds.
					if (HttpStatus.UNAUTHORIZED.equals(ex.getStatusCode())) {
						final String message = getString(R.string.ConnexionRefusee) + "\n" + ex.getMessage();
						startActivityForResult(new Intent(Application.this, AuthenticationActivity.class)
										.putExtra("ch.idinfo.android.core2.Username", mAccount.name)
										.putExtra("ch.idinfo.android.core2.Message", message),
								REQUEST_DO_LOGIN);
					}
				} catch (final Throwable ex) {
					Log.e("idmobile", "Error during sync data", ex);
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Object result) {
				// true marks the first load: the switcher leaves its loading child even when no
				// module was found.
				mAdapter.onResume(true);
				if (result instanceof Pair) {
					final Pair r = (Pair) result;
					// The cast works because only the uninstall branch above returns a Pair from
					// this task.
					if (((Integer) r.first) == REQUEST_PACKAGES_UNINSTALL) {
						ArrayList<String> appsForUninstall = (ArrayList<String>) r.second;
						if (!appsForUninstall.isEmpty()) {
							startActivityForResult(new Intent(Application.this, AppUninstallActivity.class)
											.putExtra("forUninstall", appsForUninstall),
									REQUEST_PACKAGES_UNINSTALL);
						}
					}
				}

			}
		}.execute();

		// Recherche des mises à jour si les modules sont installés sur le mobile
		if (NatifUtils.isNatif()) {
			// Started without waiting for the sync task's result.
			updateModules();
		}
	}

	private void updateModules() {
		new AsyncTask<Void, Void, Object>() {
			// Created with the task, shown non-cancelable in onPreExecute and dismissed in
			// onPostExecute.
			private final ProgressDialog mWaitingDlg = new ProgressDialog(Application.this);

			@Override
			protected void onPreExecute() {
				mWaitingDlg.setTitle(Application.this.getString(R.string.VerificationDesPaquets));
				mWaitingDlg.setMessage(Application.this.getString(R.string.MsgVerificationPaquetsEnCoursPatienter));
				mWaitingDlg.setCancelable(false);
				mWaitingDlg.show();
			}

			@Override
			protected Object doInBackground(final Void... params) {
				try {

					ArrayList<AppVersion> appsForUpdate = new IdWebRestSync(Application.this, this).appsForUpdate();
					return Pair.create(REQUEST_PACKAGES_INSTALL, appsForUpdate);
				} catch (final Throwable ex) {
					// A cancelled task returns null quietly; otherwise the exception goes to
					// onPostExecute for display.
					if (!isCancelled()) {
						Log.e("idmobile", "Error during update modules", ex);
						return ex;
					}
					return null;
				}
			}

			@Override
			protected void onPostExecute(final Object result) {
				// Refreshes the grid with whatever the update check may have changed in the
				// provider.
				mAdapter.onResume(false);

				if (mWaitingDlg.isShowing()) {
					mWaitingDlg.dismiss();
				}

				if (result instanceof Throwable) {
					final Throwable ex = (Throwable) result;
					// With no module on screen the error gets a full dialog; otherwise a long
					// toast keeps the grid usable.
					if (mAdapter.getCount() == 0) {
						SimpleMessageDialogFragment.newInstanceForError(ex).show(getSupportFragmentManager(), null);
					} else {
						final String message = Application.this.getString(
								R.string.MsgErreurDurantVerificationPaquets, SimpleMessageDialogFragment.message(ex)
						);
						Toast.makeText(Application.this, message, Toast.LENGTH_LONG).show();
					}
				} else if (result instanceof Pair) {
					final Pair r = (Pair) result;
					if (((Integer) r.first) == REQUEST_PACKAGES_INSTALL) {
						ArrayList<AppVersion> appsForUpdate = (ArrayList<AppVersion>) r.second;
						// Only a non-empty update list opens AppInstallActivity, and not for a
						// result.
						if (!appsForUpdate.isEmpty()) {
							startActivity(
									new Intent(Application.this, AppInstallActivity.class)
											.putExtra("forUpdate", appsForUpdate)
							);

						}
					}
				}
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Returning from the package installer always goes through login again, whatever its
		// result.
		if (requestCode == PACKAGE_INSTALLER_FOR_UPDATES) {
			startActivityForResult(new Intent(this, AuthenticationActivity.class), REQUEST_DO_LOGIN);
		} else if (requestCode == REQUEST_DO_LOGIN) {
			if (resultCode == RESULT_CANCELED) {
				// Quitter l'application si annulé
				finish();
			} else {
				// getAccountSilently may return null; then the title is set without an account
				// name and sync is not run.
				AuthUtils.initServerUriAndCredentialsFromAccount(this, mAccount = AuthUtils.getAccountSilently(this));
				initActionBar();
				if (mAccount != null) {
					sync();
				}
			}
		} else if (requestCode == REQUEST_PACKAGES_UNINSTALL) {
			// A successful uninstall restarts sync, which rechecks pending uninstalls; any other
			// result closes the app.
			if (resultCode == RESULT_OK) {
				sync(); // continue synchronisation
			} else {
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_core, menu);
		// Afficher le menu "Gérer les paquets" uniquement si les modules sont installés sur le mobile
		menu.findItem(R.id.packageManagement).setVisible(NatifUtils.isNatif());

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// The packageManagement item is visible only on native builds, as set in
		// onCreateOptionsMenu; selecting it reruns the update check.
		switch (item.getItemId()) {
			case R.id.about:
				AboutDialogFragment.newInstance().show(getSupportFragmentManager(), null);
				return true;
			case R.id.disconnect:
				DisconnectDialogFragment.newInstance().show(getSupportFragmentManager(), null);
				return true;
			case R.id.packageManagement:
				updateModules();
				return true;
			case R.id.quit:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Each IModule starts itself from this activity, native or web alike.
		mAdapter.getItem(position).start(this);
	}

	public static class AboutDialogFragment extends DialogFragment {

		public static AboutDialogFragment newInstance() {
			return new AboutDialogFragment();
		}

		@SuppressLint("PackageManagerGetSignatures")
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final View view = View.inflate(getActivity(), R.layout.dialog_about, null);

			// Récupérer les informations du paquet
			final PackageInfo pi;
			try {
				// The core2 package is this app's own; not finding it is treated as impossible and
				// rethrown unchecked.
				pi = getActivity().getPackageManager().getPackageInfo(
						"ch.idinfo.android.core2",
						PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA
				);
			} catch (final PackageManager.NameNotFoundException ex) {
				throw new IllegalStateException(ex);
			}

			// Afficher les informations générales (sur le mobile) de l'application Android de Core
			final String buildType = "release".toUpperCase();
			final TextView info = view.findViewById(R.id.info);
			final String moduleType = getString(NatifUtils.isNatif() ? R.string.Natif : R.string.Integre);
			info.setText(Html.fromHtml(getString(R.string.MsgAboutInfoApp, pi.versionCode,
					pi.versionName, buildType, moduleType)));
			info.setLinkTextColor(Color.BLUE);
			Linkify.addLinks(info, Linkify.ALL);

			// Récupérer les informations sur l'environnement (cible) auquel appartient l'utilisateur
			final AccountManager am = AccountManager.get((getActivity()));
			final Account account = AuthUtils.getAccountSilently(getActivity());
			// Server URL and version come from the account's user data, so the dialog shows the
			// environment of the signed-in account.
			final String urlAndVersionServer = am.getUserData(account, "UserDataServerUrl") + " (" +
					getString(R.string.VersionServeur, toVersionFormatted(am.getUserData(account, "IdWebVersion")))
					+ ")";

			// Afficher les informations sur l'environnement de l'utilisateur
			final TextView conf = view.findViewById(R.id.conf);
			conf.setText(Html.fromHtml(getActivity().getString(R.string.MsgAboutInfoConf, urlAndVersionServer, account.name)));

			// Afficher l'aspect légal
			final TextView legal = view.findViewById(R.id.legal);
			// The legal text takes the current year from the device clock.
			legal.setText(getString(R.string.MsgAboutLegal, LocalDate.now().getYear()));

			return new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.AProposDeIdMobility)
					.setView(view)
					.setCancelable(true)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// rien
						}
					})
					.create();
		}

		/**
		 * Four-digit numeric versions get a dot after the first and third digits, for example
		 * "1234" becomes "1.23.4". null stays null, and any other string is returned unchanged.
		 */
		private static String toVersionFormatted(final String version) {
			if (version == null) {
				return null;
			}
			if (version.length() == 4 && TextUtils.isDigitsOnly(version)) {
				return String.valueOf(version.charAt(0)) + '.' +
						version.charAt(1) + version.charAt(2) + '.' +
						version.charAt(3);
			}
			return version;
		}
	}

	public static class DisconnectDialogFragment extends DialogFragment {

		public static DisconnectDialogFragment newInstance() {
			return new DisconnectDialogFragment();
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.SeDeconnecter)
					.setMessage(R.string.MsgVraimentSeDeconnecter)
					.setCancelable(true)
					.setPositiveButton(R.string.SeDeconnecter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Removing the account and finishing the activity means the next
							// launch goes through login again, since no account is found.
							AuthUtils.removeAccount(getActivity());
							getActivity().finish();
						}
					})
					.setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Ne rien faire
						}
					})
					.create();
		}
	}

	/**
	 * Backs the grid. mInstalledModules is cleared and refilled on each onResume call: native
	 * modules first, in ModuleNatif.ACTIVITIES order, then web modules sorted by name, ignoring
	 * case.
	 */
	private class ModuleAdapter extends BaseAdapter {
		private final PackageManager mPackageMgr;
		private final ArrayList<IModule> mInstalledModules;

		ModuleAdapter() {
			mPackageMgr = getPackageManager();
			mInstalledModules = new ArrayList<>();
		}

		void onResume(boolean first) {
			mInstalledModules.clear();

			// Rechercher tous les paquets disponibles (BD + OS/Système Android)
			// Les listes des modules natifs et WEB ne sont pas fusionnées, bien qu'il serait possible de le faire.
			// Les modules natifs sont affichés en premier puis les modules WEB.

			// Récupérer les paquets du Provider
			final Set<String> packNames = new HashSet<>();
			// Package names from the provider's Apps table filter which native modules are
			// offered.
			final Cursor pkgCursor = getContentResolver().query(CoreContract.Apps.CONTENT_URI,
					new String[]{"package_name"}, null, null, null);
			try {
				while (pkgCursor.moveToNext()) {
					packNames.add(pkgCursor.getString(0));
				}
			} finally {
				DbUtils.close(pkgCursor);
			}

			// Chercher les modules natifs demandés par Core et disponibles sur l'OS
			for (final String activityId : ModuleNatif.ACTIVITIES) {
				try {
					// Entries are flattened component names in the "package/class" form.
					final ComponentName activityComponent = ComponentName.unflattenFromString(activityId);
					if (packNames.contains(activityComponent.getPackageName())) {
						// NatifUtils maps the requested component to the one actually launched.
						// The module counts as integrated when that component lives in the core2
						// package.
						final ComponentName compName = NatifUtils.getComponentName(activityComponent);
						final ActivityInfo ai = mPackageMgr.getActivityInfo(compName, PackageManager.GET_META_DATA);
						// Is the module integrated ?
						final boolean integrated = "ch.idinfo.android.core2".equals(compName.getPackageName());
						if (integrated) {
							// An integrated module's activity class must be loadable. A
							// ClassNotFoundException drops it, as a missing activity does.
							Class.forName(ai.name);
						}
						mInstalledModules.add(new ModuleNatif(compName, ai));
					}
				} catch (final PackageManager.NameNotFoundException | ClassNotFoundException ex) {
					//ignorer le module dont l'activity n'est pas encore disponible dans l'OS
				}
			}

			// Chercher les modules web configurés sur le serveur
			final Cursor cur = getContentResolver().query(
					CoreContract.Modules.CONTENT_URI,
					new String[]{"flow_name", "nom", "icon_48"},
					null,
					null,
					"upper(nom)"
			);
			try {
				while (cur.moveToNext()) {
					// Columns are read in the projection order: flow_name, nom, icon_48.
					mInstalledModules.add(new ModuleWeb(cur.getString(0), cur.getString(1), cur.getBlob(2)));
				}
			} finally {
				DbUtils.close(cur);
			}

			// Rafraîchir le grid des modules
			notifyDataSetChanged();

			// Afficher les modules (la liste est remplie soit par des modules natifs soit par des modules WEB) si la liste des
			// modules n'est pas vide.
			// Cela peut survenir lorsque :
			//	- des modules sont déjà disponibles sur l'OS
			//	- des modules sont retournées dans la liste de ceux trouvés sur le serveur
			if (getCount() > 0 || first) {
				final ViewSwitcher vs = findViewById(R.id.loadingSwitcher);
				if (vs.getDisplayedChild() == 0) {
					vs.showNext();
				}
			}
		}

		@Override
		public int getCount() {
			return mInstalledModules.size();
		}

		@Override
		public IModule getItem(final int position) {
			return mInstalledModules.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// The position doubles as the id; no stable ids are used.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Recycled views are reused; only the label and icon are reset for each position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.simple_list_icon, parent, false);
			}

			final IModule module = getItem(position);
			((TextView) convertView.findViewById(R.id.text)).setText(module.getLabel(Application.this));
			((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(module.getIcon(Application.this));

			return convertView;
		}
	}
}
