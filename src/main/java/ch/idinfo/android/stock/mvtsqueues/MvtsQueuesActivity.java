/*
 * Lists stored stock movements in three swipeable tabs (queued, in error, all) and lets the user
 * push pending movements to the server from the menu. onCreate attaches a pager adapter that
 * builds one MvtsQueuesFragment per tab, each given a queue type. The sync menu item starts a
 * background task that shows a blocking progress dialog, calls IdWebRestSync.mvtsComplete, and
 * reports any returned or caught message in a dialog once the task ends.
 */
package ch.idinfo.android.stock.mvtsqueues;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.stock.R;
import ch.idinfo.android.stock.provider.IdWebRestSync;

public class MvtsQueuesActivity extends AppCompatActivity {

    // LIFECYCLE
    // --------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.FileDAttenteErreur));
        setContentView(R.layout.activity_mvts_queues);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new MvtsQueuesPagerAdapter());
        // Position 1 is the errors tab in the adapter below, so the screen opens on failed
        // movements rather than on the first, queued tab.
        pager.setCurrentItem(1);
    }

    // MENU
    // --------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mvts_queues, menu);
        return true;
    }

    /**
     * Only the sync item is handled here; any other item returns false and is left unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sync) {
            sync();
            return true;
        }
        return false;
    }

    // SYNC
    // --------------------------------------------------------------------------------------------

    private void sync() {
        // The task runs on the shared thread pool rather than the default serial executor, so it
        // does not wait behind other AsyncTasks in the app. Its String result is the message to
        // show, with null meaning there is nothing to report.
        new AsyncTask<Void, Void, String>() {

            // Built with the task on the UI thread inside sync(), shown in onPreExecute and
            // dismissed in onPostExecute, so it covers the whole send.
            private final ProgressDialog mWaitingDlg = new ProgressDialog(MvtsQueuesActivity.this);

            @Override
            protected void onPreExecute() {
                mWaitingDlg.setTitle(MvtsQueuesActivity.this.getString(R.string.Envoi));
                mWaitingDlg.setMessage(MvtsQueuesActivity.this.getString(R.string.EnvoiEnCours));
                // Not cancelable, so the user cannot dismiss it and act on the queues while the
                // send is running.
                mWaitingDlg.setCancelable(false);
                mWaitingDlg.show();
            }

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // Any string returned by mvtsComplete is passed on to onPostExecute and shown
                    // as-is.
                    return new IdWebRestSync(MvtsQueuesActivity.this, this).mvtsComplete(false, null);
                } catch (Throwable t) {
                    // A failure after cancellation yields null, so no dialog appears; otherwise
                    // the throwable is logged and its message is wrapped into the localized
                    // send-error text.
                    if (!isCancelled()) {
                        Log.e("Stock", "Error during sync mvts complete", t);
                        return MvtsQueuesActivity.this.getString(R.string.MsgErreurDurantEnvoiX0, SimpleMessageDialogFragment.message(t));
                    } else {
                        return null;
                    }
                }
            }

            @Override
            protected void onPostExecute(String error) {
                // Checked first because the dialog may already be gone, for instance if the window
                // was closed.
                if (mWaitingDlg.isShowing()) {
                    mWaitingDlg.dismiss();
                }
                if (error != null) {
                    SimpleMessageDialogFragment.newInstance(MvtsQueuesActivity.this.getString(R.string.EnvoiTermine), error)
                            .show(MvtsQueuesActivity.this.getSupportFragmentManager(), null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // UI
    // --------------------------------------------------------------------------------------------

    private class MvtsQueuesPagerAdapter extends FragmentPagerAdapter {

        // Constructor

        public MvtsQueuesPagerAdapter() {
            // Fragments are managed by the activity's support fragment manager, which keeps each
            // tab's fragment once created.
            super(MvtsQueuesActivity.this.getSupportFragmentManager());
        }

        // Pager adapter method overrides

        @Override
        public Fragment getItem(int position) {
            // Each position maps to a queue type for the fragment's query; this order must match
            // getPageTitle and getCount.
            switch (position) {
                case 0: // Queued
                    return MvtsQueuesFragment.newInstance(MvtsQueuesFragment.TYPE_ONLY_QUEUED);
                case 1: // Errors
                    return MvtsQueuesFragment.newInstance(MvtsQueuesFragment.TYPE_ONLY_ERROR);
                case 2: // All
                    return MvtsQueuesFragment.newInstance(MvtsQueuesFragment.TYPE_ALL);
                default:
                    throw new IllegalStateException("Unknown position " + position);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "En attente";
                case 1:
                    return "En erreur";
                case 2:
                    return "Tous";
                default:
                    throw new IllegalStateException("Unknown position " + position);
            }
        }

        @Override
        public int getCount() {
            // Three pages keep the pager asking only for positions 0 to 2, so the default branches
            // that throw are not reached.
            return 3;
        }

    }

}
