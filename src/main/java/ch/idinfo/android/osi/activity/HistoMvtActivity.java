/*
 * Shows the movement history one day per page: onCreate opens a Database for the current account,
 * hands it to a HistoDateNavAdapter inside a ViewFlow, and titles the action bar with the selected
 * day. Each page switch calls onSwitched, which retitles the bar. The options menu either closes
 * the screen, opens SaisieActivity, or shows one sync-information dialog, whose message is rebuilt
 * each time it opens. The database opened in onCreate is closed in onDestroy.
 */
package ch.idinfo.android.osi.activity;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.activity.adapter.HistoDateNavAdapter;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.osi.util.InfoSynchroUtils;

import org.taptwo.android.widget.ViewFlow;

/**
 * Historique des mouvements, navigation par date
 */
public class HistoMvtActivity extends AppCompatActivity implements ViewFlow.ViewSwitchListener {

    /** Adapteur pour les dates */
    private HistoDateNavAdapter mAdapter;

    /** Base de données */
    private Database mDb;

    /** Compte courant */
    private Account mAccount;

    /** View flow */
    private ViewFlow mViewFlow;

    /** ActionBar */
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.histo_mvt);

        mAccount = AuthUtils.getAccountSilently(this);

        // Action bar
        mActionBar = this.getSupportActionBar();
        // The up arrow this shows arrives in onOptionsItemSelected as android.R.id.home, which
        // finishes the activity.
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // Base de données
        mDb = new Database(this, mAccount);

        // View flow
        mViewFlow = this.findViewById(R.id.viewflow);
        // The database must exist before this point because the adapter is built with it.
        mAdapter = new HistoDateNavAdapter(this, mDb);
        // The flow opens at the position returned by getNowPosition rather than at the first item.
        mViewFlow.setAdapter(mAdapter, mAdapter.getNowPosition());
        mActionBar.setTitle(mAdapter.getItem(mViewFlow.getSelectedItemPosition()).toString("EEE, dd MMM"));
        mViewFlow.setOnViewSwitchListener(this);
    }

    /**
     * The position argument is not used; the title is read back from the flow's selected position,
     * in the same format as in onCreate.
     */
    public void onSwitched(final View view, final int position) {
        mActionBar.setTitle(mAdapter.getItem(mViewFlow.getSelectedItemPosition()).toString("EEE, dd MMM"));
    }


    /**
     * The id is ignored, so this builder serves the single dialog opened with showDialog(0).
     */
    @Override
    public Dialog onCreateDialog(final int id, final Bundle args) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.information);
        builder.setTitle(getString(R.string.Synchronisation));
        builder.setMessage(InfoSynchroUtils.getInfoConnexion(mAccount, this));
        builder.setPositiveButton(getString(R.string.OK), null);
        return builder.create();
    }

    /**
     * The activity reuses the dialog created once, so the message is recomputed here each time so
     * it shows the current connection info.
     */
    @Override
    public void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
        ((AlertDialog) dialog).setMessage(InfoSynchroUtils.getInfoConnexion(mAccount, this));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.histomvt_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            Log.v("osimobile", "A actionBar home");
            this.finish();
        } else if (itemId == R.id.menuAjouter) {
            Log.v("osimobile", "menuAjouter");
            final Intent saisieIntent = new Intent(this, SaisieActivity.class);
            startActivity(saisieIntent);
        } else if (itemId == R.id.menuInfosSynchro) {
            Log.v("osimobile", "menuInfosSynchro");
            showDialog(0);
        }
        // Every item, handled or not, still goes on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the database opened in onCreate; the adapter is not used after this.
        mDb.close();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.v("osimobile", "onLowMemory");
        super.onLowMemory();
    }

}
