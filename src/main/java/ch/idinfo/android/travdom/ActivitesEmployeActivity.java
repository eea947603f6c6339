/*
 * Shows one employee's ongoing activities through ActivitesEmployeFragment and refreshes them from
 * the server in a background task. The employee comes from the EMPL_IDT_ID intent extra, 0 when
 * absent. A sync starts in each onCreate, from the sync menu item, and whenever the fragment calls
 * onSyncNeeded; each shows a non-cancelable progress dialog and, on failure, an error dialog. The
 * latest task and dialog are kept in fields so onDestroy can cancel and dismiss them.
 */
package ch.idinfo.android.travdom;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.travdom.provider.IdWebRestSync;

public class ActivitesEmployeActivity extends AppCompatActivity implements ActivitesEmployeFragment.Callbacks
{
	private AsyncTask<Void, Void, Void> mSyncTask;
	private ProgressDialog mSyncDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = Screens.dialogWhenLargeWithActionBar(this);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.ActivitesEnCours);
		actionBar.setSubtitle(getIntent().getStringExtra("subtitle"));

		// After recreation the fragment manager restores the existing fragment, so adding it again
		// would stack a second list.
		if (savedInstanceState == null)
		{
			int emplIdtId = getIntent().getIntExtra("ch.idinfo.android.travdom.EMPL_IDT_ID", 0);

			getSupportFragmentManager()
					.beginTransaction()
					.add(android.R.id.content, ActivitesEmployeFragment.newInstance(emplIdtId))
					.commit();
		}

		// Runs on every creation, including after a configuration change.
		sync();
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		return super.onCreateView(name, context, attrs);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;

			case R.id.sync:
				sync();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_activites_employe, menu);
		return true;
	}

	private void sync()
	{
		// Each call replaces mSyncTask and mSyncDlg, so onDestroy only reaches the most recent
		// task and dialog.
		mSyncTask = new ExceptionAsyncTask<Void, Void, Void>()
		{
			private final ProgressDialog mWaitingDlg = new ProgressDialog(ActivitesEmployeActivity.this);

			@Override
			protected void onPreExecute()
			{
				mWaitingDlg.setTitle(getString(R.string.Patientez));
				mWaitingDlg.setMessage(getString(R.string.ChargementEnCours));
				// The user cannot dismiss the dialog; it stays until onPostExecute or onDestroy
				// closes it.
				mWaitingDlg.setCancelable(false);
				mWaitingDlg.show();
				mSyncDlg = mWaitingDlg;
			}

			@Override
			protected Void doInBackground()
			{
				IdWebRestSync sync = new IdWebRestSync(ActivitesEmployeActivity.this, this);
				// Same extra and default as onCreate, read again from the intent on the background
				// thread.
				int emplIdtId = getIntent().getIntExtra("ch.idinfo.android.travdom.EMPL_IDT_ID", 0);
				sync.activitesFor(emplIdtId);
				return null;
			}

			@Override
			protected void onPostExecute(Throwable error, Void result)
			{
				// The dialog may already have been closed by onDestroy.
				if (mWaitingDlg.isShowing())
					mWaitingDlg.dismiss();

				if (error != null)
				{
					SimpleMessageDialogFragment dlg = SimpleMessageDialogFragment.newInstance(
							getString(R.string.Desole),
							C.extractMessageFromException(error));
					// Allowing state loss, so a sync ending after the screen was left shows it on return
					getSupportFragmentManager().beginTransaction().add(dlg, null).commitAllowingStateLoss();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A sync still running is cancelled; a recreated activity starts its own in onCreate
		if (mSyncTask != null)
			mSyncTask.cancel(true);
		// Dismissing here keeps the dialog from outliving the activity's window.
		if (mSyncDlg != null && mSyncDlg.isShowing())
			mSyncDlg.dismiss();
	}

	/**
	 * Called by the fragment after a detail screen returns RESULT_OK.
	 */
	@Override
	public void onSyncNeeded()
	{
		sync();
	}
}
