/*
 * Lets the user choose which machine (article unique) is current, or clear it, and reports the
 * choice as the activity result. A background query reads the current machine's identification to
 * label the "keep" button. It also loads all groupes sorted by name, and each groupe becomes one
 * pager tab listing its machines. Picking a row moves the current flag to that row and returns OK
 * with its URI. "Keep" and Up return CANCELED, and the "null" button clears the flag and returns
 * OK without data. On first creation a separate task syncs machines and groupes with the server.
 */
package ch.idinfo.android.work.ordre;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.sync.ContentValuesBuilder;
import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.work.C;
import ch.idinfo.android.work.CompatAsyncTask;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.IdWebRestSync;
import ch.idinfo.android.work.provider.WorkContract;

public class ArticleUniqueSelectionActivity extends AppCompatActivity implements ArticleUniqueSelectionFragment.Callbacks {

    /**
     * Inner class used to pass groupe attributes to {@link ArticleUniqueSelectionPagerAdapter}
     */
    private static class GroupeHolder {
        /**
         * The id is passed to each page's fragment as its groupe filter. The name becomes the tab
         * title.
         */
        private final int mId;
        private final String mNom;

        private GroupeHolder(int id, String nom) {
            this.mId = id;
            this.mNom = nom;
        }
    }

    /**
     * The pager has no adapter until the background load has finished.
     */
    private ViewPager mPager;
    /**
     * The server sync task. It is reset to null when it completes, so onDestroy only cancels a
     * task that is still running.
     */
    private AsyncTask mTask;

    /*******************************************************
     * Overridden methods
     *******************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = Screens.dialogWhenLargeWithActionBar(this);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getIntent().getStringExtra("title"));
        actionBar.setSubtitle(R.string.ChoisirLaMachine);

        // Declared final so the loading task's onPostExecute can restore the saved tab index from
        // it.
        final SharedPreferences prefs = getSharedPreferences("gui.prefs", MODE_PRIVATE);

        setContentView(R.layout.activity_article_unique_selection);
        mPager = (ViewPager) findViewById(R.id.pager);

        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(Void... params) {
                // Slot 0 holds the current machine's identification string, or null if no row is
                // returned. Slot 1 holds the GroupeHolder array for the pager.
                Object[] returnValue = new Object[2];

                /*
                 * Determine current user's machine and its identification string
                 */
                Cursor cursor = getContentResolver().query(
                        Uri.withAppendedPath(WorkContract.ArticlesUniques.CONTENT_URI, "current"),
                        new String[]{C.getArticlesUniquesJoinGroupesIdentificationColumnName()},
                        null,
                        null,
                        null);
                try {
                    // Only the first row is read. With no current machine, slot 0 stays null and
                    // the "keep" button is hidden.
                    if (cursor.moveToNext()) {
                        returnValue[0] = cursor.getString(0);
                    }
                } finally {
                    DbUtils.close(cursor);
                }

                /*
                 * Prepare groups used  by the tabs
                 */
                cursor = getContentResolver().query(
                        WorkContract.Groupes.CONTENT_URI,
                        new String[]{"_id", "nom"},
                        null,
                        null,
                        "nom");
                try {
                    // The array is sized from getCount, so the loop fills every slot. The order
                    // follows the "nom" sort, and that order is also the tab order.
                    GroupeHolder[] groupes = new GroupeHolder[cursor.getCount()];
                    int i = 0;
                    while (cursor.moveToNext()) {
                        groupes[i++] = new GroupeHolder(cursor.getInt(0), cursor.getString(1));
                    }
                    returnValue[1] = groupes;
                } finally {
                    DbUtils.close(cursor);
                }

                return returnValue;
            }

            @Override
            protected void onPostExecute(Object[] requiredDatas) {
                // Initialise 'keep machine" button
                if (requiredDatas[0] == null) {
                    findViewById(R.id.machine_keep).setVisibility(View.GONE);
                } else {
                    ((Button) findViewById(R.id.machine_keep)).setText((String) requiredDatas[0]);
                }
                // Initialise pager with own fragments
                mPager.setAdapter(new ArticleUniqueSelectionPagerAdapter((GroupeHolder[]) requiredDatas[1]));
                // Restore previous displayed position
                mPager.setCurrentItem(prefs.getInt("currentGroupe", 0));
                // Show content (hidding progress bar)
                ((ViewSwitcher) findViewById(R.id.loading_switcher)).showNext();
            }

        }.execute();

        // Leaves the current machine untouched and reports CANCELED, the same as the Up arrow.
        findViewById(R.id.machine_keep).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Clears the current flag and returns OK with no intent. An OK result without a URI
        // therefore means "no machine".
        findViewById(R.id.machine_null).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setCurrentNull();
                setResult(RESULT_OK);
                finish();
            }
        });

        /*
         * Synchronisation with server
         */
        if (savedInstanceState == null) {
            // Runs only on first creation. Errors are logged unless the task was cancelled, and
            // are never shown to the user; onPostExecute only resets mTask.
            mTask = new CompatAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        new IdWebRestSync(ArticleUniqueSelectionActivity.this, this).articlesUniquesGroupesForMe();
                    } catch (Throwable t) {
                        if (!isCancelled()) {
                            Log.e("Work", "Error during sync articles uniques/groupes for me", t);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    mTask = null;
                }
            }.executeOnExecutor();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up behaves like the "keep" button: nothing is changed and the caller gets
                // CANCELED.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onStop() {
        // The tab index is written with commit, which is synchronous. The loading task reads it
        // back with a default of 0, so the last viewed groupe reopens.
        super.onStop();
        // Save currently selected tab
        getSharedPreferences("gui.prefs", MODE_PRIVATE).edit()
                .putInt("currentGroupe", mPager.getCurrentItem())
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the sync with interruption if it is still running when the activity is
        // destroyed.
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    /*******************************************************
     * Callbacks implementation
     *******************************************************/

    /*
     * (non-Javadoc)
     * @see ch.idinfo.android.work.ordre.ArticleUniqueSelectionFragment.Callbacks#onArticleUniqueSelected(android.database.Cursor)
     */
    @Override
    public void onArticleUniqueSelected(Cursor cursor) {
        // The old flag is cleared first so only one row stays current. For example, if machine 5
        // was current and 8 is picked, row 5 is set to 0 and then row 8 to 1. Index 0 of the
        // cursor is articles_uniques._id in the fragment's projection.
        setCurrentNull();

        Uri uri = ContentUris.withAppendedId(WorkContract.ArticlesUniques.CONTENT_URI, cursor.getInt(0));
        getContentResolver().update(
                uri,
                new ContentValuesBuilder().withValue("current", 1).build(),
                null, null);

        // The result intent carries the chosen machine's content URI as its data, so the caller
        // can tell it apart from the OK result of the clear button.
        setResult(RESULT_OK, new Intent(null, uri));
        finish();
    }

    /**
     * Sets the "current" column to 0 on the current article unique.
     */
    private void setCurrentNull() {
        // Uses the same "current" URI as the query that finds the current machine in onCreate, and
        // writes 0 to the "current" column through it.
        getContentResolver().update(
                Uri.withAppendedPath(WorkContract.ArticlesUniques.CONTENT_URI, "current"),
                new ContentValuesBuilder().withValue("current", 0).build(),
                null, null);
    }

    /*******************************************************
     * Inner classes
     *******************************************************/

    /**
     * Pager adapter for {@link ArticleUniqueSelectionFragment} using {@link GroupeHolder}s.
     */
    private class ArticleUniqueSelectionPagerAdapter extends FragmentPagerAdapter {

        /**
         * There is one page per groupe, in loading order. A page index is an array index, and that
         * index is what onStop saves as "currentGroupe".
         */
        private final GroupeHolder[] mGroupes;

        public ArticleUniqueSelectionPagerAdapter(GroupeHolder[] groupes) {
            super(getSupportFragmentManager());
            this.mGroupes = groupes;
        }

        @Override
        public int getCount() {
            return mGroupes.length;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it has no fragment for a position yet.
            // Otherwise it reuses the fragment that the fragment manager keeps.
            return ArticleUniqueSelectionFragment.newInstance(mGroupes[position].mId);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mGroupes[position].mNom;
        }

    }

}
