/*
 * Hosts DossiersListFragment and ends with the picked dossier as the result: a row with _id 7
 * returns the Dossiers uri with /7 appended, under RESULT_OK.
 */
package ch.idinfo.android.stock.dossiers;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.stock.R;
import ch.idinfo.android.stock.provider.StockContract;

/**
 * Lets the user pick a dossier. On success it returns RESULT_OK with a Dossiers URI ending in the dossier id.
 */
public class DossiersSearchActivity extends AppCompatActivity implements DossiersListFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = Screens.dialogWhenLargeWithActionBar(this);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.SelectionDUnDossier);

        // Only the first creation adds the fragment; after a recreation the fragment manager has
        // already restored it.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, new DossiersListFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without setResult, so the caller gets RESULT_CANCELED and no data.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDossierSelected(Cursor cursor) {
        // getInt(0) reads the _id that the DossiersListFragment loader projects first.
        setResult(Activity.RESULT_OK, new Intent(null, ContentUris.withAppendedId(StockContract.Dossiers.CONTENT_URI, cursor.getInt(0))));
        finish();
    }
}
