/*
 * Shows the products of one family through ProduitsSearchFragment in its family mode and returns
 * the pick as a content uri. The fragment reports either a product or an order product. The path
 * of the uri, produits or ordre_produits, tells the caller which one it got.
 */
package ch.idinfo.android.work.bon.produit;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.work.provider.WorkContract;

/**
 * The products of one family on a phone, started by ProduitSearchActivity with the extras "title",
 * "typeCi" and "familleId". The picked product comes back as the data uri of a RESULT_OK.
 */
public class ProduitsOfFamilleSearchActivity extends AppCompatActivity implements ProduitsSearchFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = Screens.dialogWhenLargeWithActionBar(this);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getIntent().getStringExtra("title"));

        if (savedInstanceState == null) {
            // Missing extras give a null typeCi and a familleId of 0; the fragment is added once
            // and is restored by the fragment manager after that.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, ProduitsSearchFragment.newInstanceFamille(
                            getIntent().getStringExtra("typeCi"), getIntent().getIntExtra("familleId", 0)))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes with RESULT_CANCELED and no data.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProduitSelected(Cursor cursor) {
        // Column 0 is read as the id; for example, 31 yields .../produits/31.
        Uri uri = ContentUris.withAppendedId(WorkContract.Produits.CONTENT_URI, cursor.getInt(0));
        setResult(RESULT_OK, new Intent(null, uri));
        finish();
    }

    @Override
    public void onOrdreProduitSelected(Cursor cursor) {
        // Same shape on the OrdreProduits uri, so the same cursor column gives an id in a
        // different table.
        Uri uri = ContentUris.withAppendedId(WorkContract.OrdreProduits.CONTENT_URI, cursor.getInt(0));
        setResult(RESULT_OK, new Intent(null, uri));
        finish();
    }
}
