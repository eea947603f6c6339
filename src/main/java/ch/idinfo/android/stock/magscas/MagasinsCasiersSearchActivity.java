/*
 * Lets the user pick a magasin-casier and returns it to the caller as the activity result. Without
 * an "articleId" extra it shows a single tree fragment in mode 0 that downloads data first. With
 * an article it shows a ViewPager of three tree fragments, whose order and downloading page depend
 * on the "mode" extra. When a fragment reports a leaf through onCasierSelected, the activity
 * finishes with RESULT_OK and a content URI for that row.
 */
package ch.idinfo.android.stock.magscas;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.stock.R;
import ch.idinfo.android.stock.provider.StockContract;

public class MagasinsCasiersSearchActivity extends AppCompatActivity implements MagasinsCasiersTreeFragment.Callbacks {

    private int mMode;
    private boolean mHideQte;
    private Integer mArticleId;
    private Integer mLotId;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = Screens.dialogWhenLargeWithActionBar(this);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.SelectionDUnMagasinCasier);

        // Arguments
        if (getIntent().hasExtra("articleId")) {
            mArticleId = getIntent().getIntExtra("articleId", -1);
        }
        if (getIntent().hasExtra("lotId")) {
            mLotId = getIntent().getIntExtra("lotId", -1);
        }

        if (mArticleId == null) {
            // On recreation the fragment manager restores the fragment added earlier, so adding it
            // again would stack a second copy over android.R.id.content.
            if (savedInstanceState != null) {
                return;
            }
            // Fragment de recherche directe (Magasins-Casiers existants)
            getSupportFragmentManager()
                .beginTransaction()
                .add(android.R.id.content, MagasinsCasiersTreeFragment.newInstance(0, true, true, null, null))
                .commit();
        } else {
            // Adaptateur ViewPager pour les différents modes
            mMode = getIntent().getIntExtra("mode", 0);
            mHideQte = getIntent().getBooleanExtra("hideQte", false);

            setContentView(R.layout.activity_magasins_casiers_search);

            final ViewPager viewPager = ((ViewPager) findViewById(R.id.pager));
            viewPager.setAdapter(new MagasinsCasiersPagerAdapter());
            // In mode 2 the "Habituels" page, tree mode 2, sits at position 1, so the pager opens
            // there. Modes 0 and 1 map straight to positions; for example, mode 1 opens page 1,
            // "Non vides".
            if (mMode == 2) {
                viewPager.setCurrentItem(1);
            } else {
                viewPager.setCurrentItem(mMode);
            }
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onCasierSelected(Cursor cursor) {
        // Column 0 is magasins_casiers._id in the fragment's projection; an id of 42 gives the URI
        // CONTENT_URI/42, returned in an intent with no action.
        final int casierId = cursor.getInt(0);
        final Uri uri = ContentUris.withAppendedId(StockContract.MagasinsCasiers.CONTENT_URI, casierId);
        setResult(RESULT_OK, new Intent(null, uri));
        finish();
    }

    private class MagasinsCasiersPagerAdapter extends FragmentPagerAdapter {

        public MagasinsCasiersPagerAdapter() {
            super(MagasinsCasiersSearchActivity.this.getSupportFragmentManager());
        }

        /**
         * In mode 2, positions 0, 1 and 2 map to tree modes 0, 2 and 1, and only position 1
         * downloads. In other modes the position is the tree mode and only the page equal to mMode
         * downloads, so each pager syncs once.
         */
        @Override public Fragment getItem(int index) {
            if (mMode == 2) {
                switch (index) {
                    case 0: { return MagasinsCasiersTreeFragment.newInstance(0, mHideQte, false, mArticleId, mLotId); }
                    case 1: { return MagasinsCasiersTreeFragment.newInstance(2, mHideQte, true, mArticleId, mLotId); }
                    case 2: { return MagasinsCasiersTreeFragment.newInstance(1, mHideQte, false, mArticleId, mLotId); }
                }
            } else {
                return MagasinsCasiersTreeFragment.newInstance(index, mHideQte, index == mMode, mArticleId, mLotId);
            }

            throw new IllegalStateException("Unknown position " + index);
        }

        /**
         * Titles follow the same position order as getItem in each mode.
         */
        @Override public CharSequence getPageTitle(int position) {
            if (mMode == 2) {
                switch (position) {
                    case 0: { return "Tous"; }
                    case 1: { return "Habituels"; }
                    case 2: { return "Non vides"; }
                }
            } else {
                switch (position) {
                    case 0: { return "Tous"; }
                    case 1: { return "Non vides"; }
                    case 2: { return "Habituels"; }
                }
            }

            throw new IllegalStateException("Unknown position " + position);
        }

        @Override public int getCount() {
            return 3;
        }
    }
}
