/*
 * Hosts a ViewPager of four base-data pages and fits the action bar and the manual sync to the
 * page in view. onCreateSuccess builds the pager, opens the tab named in the intent extra and
 * stores the account. The page callbacks update mPageSelected and invalidate the options menu, and
 * both onPrepareOptionsMenu and onOptionsItemSelected branch on that shared field. Page 0 shows
 * the first search item and syncs patients, page 1 shows the second search item and syncs
 * employees, and any other page hides both and syncs prestations. doSync asks the sync framework
 * for an expedited manual sync unless one is already running.
 */
package ch.idinfo.android.osi.donneesbase;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import ch.idinfo.android.lib.authenticator.AbstractSecuredAppCompatActivity;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.osi.C;
import ch.idinfo.android.osi.R;

public class OsidataActivity extends AbstractSecuredAppCompatActivity implements ViewPager.OnPageChangeListener {

    private Account mAccount;
    /**
     * Page that drives menu visibility and the sync choice; only onPageScrolled writes it, and it
     * starts at 0.
     */
    private int mPageSelected = 0;

    @Override
    protected void onCreateSuccess(Bundle savedInstanceState) {
        setContentView(R.layout.osidata);

        // If the extra is absent, the first tab (0) opens.
        int selectedTab = getIntent().getIntExtra("ch.idinfo.android.osi.SelectedTab", 0);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new DonneesBasePageAdapter(getSupportFragmentManager(), 4, this));
        pager.addOnPageChangeListener(this);
        pager.setCurrentItem(selectedTab);

        // doSync needs this account for isSyncActive, isSyncPending and requestSync.
        mAccount  = AuthUtils.getAccountSilently(this);
    }

    @Override
    public void onPageSelected(int position) {
        Log.d("osimobile", "onPageSelected : " + position);
        // Makes the menu rebuild, so onPrepareOptionsMenu runs again for the new page.
        invalidateOptionsMenu();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d("osimobile", "onPageScrolled : " + position);
        // position is the first page currently shown, so while page 1 is dragged in from page 0 it
        // stays 0 until the scroll settles on 1.
        mPageSelected = position;
        invalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_donneesbase, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d("osimobile", "onPrepareOptionsMenu : "+mPageSelected);
        MenuItem iconSearch = menu.findItem(R.id.search);
        MenuItem iconSearch2 = menu.findItem(R.id.search2);
        // Visibility is changed only when the inflated menu holds both search items.
        if (iconSearch!=null && iconSearch2!=null) {
            if (mPageSelected==0) { // page des patients
                iconSearch.setVisible(true);
                iconSearch2.setVisible(false);
                // Collapsing the item being hidden closes any search it left open.
                iconSearch2.collapseActionView();
            }
            else if (mPageSelected==1) {
                iconSearch.setVisible(false);
                iconSearch2.setVisible(true);
                iconSearch.collapseActionView();
            }
            else {
                iconSearch.setVisible(false);
                iconSearch2.setVisible(false);
                iconSearch.collapseActionView();
                iconSearch2.collapseActionView();
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both sync entries lead to the same sync, chosen by page.
        if ((item.getItemId() == R.id.menuSynchroPatPrest)
                || (item.getItemId() == R.id.menuSynchroEmp)) {
            // Exactly one flag is true per call: page 0 gives patients, page 1 employees, and any
            // other page prestations.
            if (mPageSelected==0) // page des patients
                doSync(true, false, false);
            else if (mPageSelected==1)
                doSync(false, false, true);
            else
                doSync(false, true, false);
        }
        return super.onOptionsItemSelected(item);
    }

    private void doSync(boolean doPatients, boolean doPrestations, boolean doEmployes) {
        Log.i("osimobile", "doSync " +
                        (doPatients ? "patients " : "")+
                        (doPrestations ? "prestations" : "")+
                        (doEmployes ? "employés " : ""));
        Bundle extras = new Bundle();

        // One boolean per data set lets the sync request say which data to refresh.
        extras.putBoolean("patients", doPatients);
        extras.putBoolean("prestations", doPrestations);
        extras.putBoolean("employes", doEmployes);
        // The expedited and manual flags ask the framework to run the sync right away, ignoring
        // backoff and the automatic-sync setting.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // If a sync for this account and authority is already running, only a toast is shown and
        // no request is queued.
        if (android.content.ContentResolver.isSyncActive(mAccount, C.AUTHORITY)) {
            Log.v("osimobile", "OsidataActivity.doSync: NO -isSyncActive");
            Toast.makeText(getApplicationContext(), getString(R.string.SynchronisationEnCours),Toast.LENGTH_LONG).show();
        } else {
            Log.v("osimobile", "OsidataActivity.doSync: OK" +
                    (ContentResolver.isSyncPending(mAccount, C.AUTHORITY) ? "-isSyncPending" : "--"));
            ContentResolver.requestSync(mAccount, C.AUTHORITY, extras);
        }
    }
}
