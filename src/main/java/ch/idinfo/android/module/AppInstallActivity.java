/*
 * Lists pending app updates or installs and, once the user accepts, downloads the packages in the
 * background. It then hands each package to the system installer in turn. The list arrives as the
 * "forUpdate" intent extra, and the download task reports back through onPostExecute. That starts
 * a chain in which each installer result triggers the next install through onActivityResult. The
 * chain position survives recreation, and a running download is cancelled on stop.
 */
package ch.idinfo.android.module;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import ch.idinfo.android.core2.R;
import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.rest.core.AppVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.ListIterator;

public class AppInstallActivity extends AppCompatActivity implements SimpleMessageDialogFragment.Callbacks {
	/**
	 * Walks mVersions during installation. It is null until installation starts or a saved
	 * position is restored.
	 */
	private ListIterator<AppVersion> mInstallIterator;
	private ArrayList<AppVersion> mVersions;
	private View mButtonsBar;
	private ProgressBar mProgress;
	/**
	 * Non-null only while a download runs; onCreateOptionsMenu uses it to show the running menu.
	 */
	private AsyncTask mTask;
	private File mDownloadsDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCompat.requestPermissions(this,
			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },200);
		Screens.dialogWhenLargeWithActionBar(this).setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_app_install);

		mDownloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

		mVersions = (ArrayList<AppVersion>) getIntent().getSerializableExtra("forUpdate");
		if (savedInstanceState != null && savedInstanceState.containsKey("installPos")) {
			// The saved index resumes the chain: with three versions saved at 1, the next
			// installNext call takes the second.
			mInstallIterator = mVersions.listIterator(savedInstanceState.getInt("installPos"));
		}

		final StringBuilder updateText = new StringBuilder();
		final PackageManager packageManager = getPackageManager();
		for (final AppVersion appVersion : mVersions){
			try {
				// Installed packages are looked up as "ch.idinfo.android." plus the app name. A
				// match yields an update line showing the current version; no match yields an
				// install line.
				final PackageInfo packageInfo = packageManager.getPackageInfo("ch.idinfo.android." + appVersion.getApp(), PackageManager.GET_META_DATA);
				if (appVersion.isForceUpdate()){
					updateText.append("* ");
				}
				updateText.append(getString(R.string.MiseAJourDeA, packageInfo.applicationInfo.loadLabel(packageManager), packageInfo.versionName, packageInfo.versionCode, appVersion.getNum()));
			} catch (PackageManager.NameNotFoundException e) {
				updateText.append(getString(R.string.InstallationDe, appVersion.getApp(), appVersion.getNum()));
			}
			updateText.append("\n");
		}

		((TextView) findViewById(R.id.update)).setText(updateText.toString());

		mButtonsBar = findViewById(R.id.buttonsBar);
		mProgress = (ProgressBar) findViewById(R.id.progress);


		((Button) findViewById(R.id.cancel)).setOnClickListener(view -> finish());

		((Button) findViewById(R.id.installAll)).setOnClickListener(view -> installAll());

		// Request code 1 ties this consent dialog to onNegative, so refusing or backing out closes
		// the activity.
		final SimpleMessageDialogFragment dialog =
				SimpleMessageDialogFragment.newInstance(1, getString(R.string.InstallationApplicationsAndroid), getString(R.string.MsgInstallationApplicationsAndroid), false, false, getString(R.string.Refuser), getString(R.string.Accepter), null);
		dialog.show(getSupportFragmentManager(), null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mTask != null) {
			getMenuInflater().inflate(R.menu.menu_running, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				finish();
				return true;

			case R.id.cancel:
				cancel();
				return true;
			case R.id.installAll:
				installAll();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNegative(int requestCode) {
		if (requestCode == 1) {
			finish();
		}
	}

	@Override
	public void onBack(int requestCode) {
		onNegative(requestCode);
	}

	private void installAll() {
		mButtonsBar.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);

		// The task returns one of three results, and onPostExecute branches on them. It gives null
		// when the downloads directory is missing and cannot be created, the Throwable when any
		// download fails, and the directory itself on success.
		mTask = new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... voids) {
				if (mDownloadsDir == null || (!mDownloadsDir.exists() && !mDownloadsDir.mkdirs())) {
					return null;
				}

				try {
					final IdWebRestSync idWebRestSync = new IdWebRestSync(AppInstallActivity.this, this);
					idWebRestSync.download(mDownloadsDir, mVersions);
				} catch (Throwable t) {
					Log.e("idmobile", "Error during download apps", t);
					return t;
				}

				return mDownloadsDir;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// Cleared before the menu is rebuilt, so the running menu disappears on failure.
				mTask = null;
				mProgress.setVisibility(View.INVISIBLE);

				if (result == null) {
					mButtonsBar.setVisibility(View.VISIBLE);
					final DialogFragment dialog = ErrorDownloadsDirDialogFragment.newInstance();
					dialog.show(getSupportFragmentManager(), null);
					supportInvalidateOptionsMenu();
				} else if (result instanceof Throwable) {
					mButtonsBar.setVisibility(View.VISIBLE);
					final DialogFragment dialog = SimpleMessageDialogFragment.newInstanceForError((Throwable) result);
					dialog.show(getSupportFragmentManager(), null);
					supportInvalidateOptionsMenu();
				} else {
					// Installation starts from the first version, and only after the whole
					// download succeeded.
					mInstallIterator = mVersions.listIterator();
					installNext();
					Toast.makeText(AppInstallActivity.this, getString(R.string.InstallationDesPaquets), Toast.LENGTH_LONG).show();
				}
			}
		}.execute();

		// Rebuilds the menu now that mTask is set, which shows the running menu.
		supportInvalidateOptionsMenu();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 1:
				// Any installer result, accepted or not, moves on to the next package.
				if (mInstallIterator.hasNext()) {
					installNext();
				}
				break;
		}
	}

	private void installNext() {
		final AppVersion appVersion = mInstallIterator.next();
		final File androidAppFile = new File(mDownloadsDir, appVersion.getApp() + ".apk");
		// Both branches below replace this data with the package file through setDataAndType.
		final Uri idMobileUri = Uri.parse("ch.idinfo.android." + appVersion.getApp());
		Log.d("idmobile", "Launching installation intent for: " + idMobileUri);
		final Intent i = new Intent(Intent.ACTION_VIEW, idMobileUri);

		// From Android N, file URIs cannot be passed to other apps. The file is therefore exposed
		// through the FileProvider authority with a read grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			i.setDataAndType(FileProvider.getUriForFile(this, "ch.idinfo.android.core2.file", androidAppFile), "application/vnd.android.package-archive");
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			i.setDataAndType(Uri.fromFile(androidAppFile), "application/vnd.android.package-archive");
		}

		// Every install except the last is started for a result so the chain continues. The last
		// is started without a result, and the activity closes right after.
		if (mInstallIterator.hasNext()){
			startActivityForResult(i, 1);
		} else {
			startActivity(i);
			finish();
		}
	}

	private void cancel() {
		if (mTask != null) {
			// cancel(true) may interrupt the download thread. Clearing mTask makes
			// onCreateOptionsMenu drop the running menu.
			mTask.cancel(true);
			mTask = null;
		}

		mButtonsBar.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.INVISIBLE);

		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mInstallIterator != null) {
			// nextIndex is the position of the first package not yet launched, which onCreate
			// restores.
			outState.putInt("installPos", mInstallIterator.nextIndex());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mTask != null) {
			// Leaving the screen stops an unfinished download and brings the buttons back.
			cancel();
		}
	}

	/**
	 * Shown when the downloads directory cannot be obtained or created; the dialog has no buttons.
	 */
	public static class ErrorDownloadsDirDialogFragment extends DialogFragment {
		public static ErrorDownloadsDirDialogFragment newInstance() {
			return new ErrorDownloadsDirDialogFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.RepertoireTelechargementIndisponible)
					.setMessage(R.string.MsgRepertoireTelechargementIndisponible)
					.create();
		}
	}
}
