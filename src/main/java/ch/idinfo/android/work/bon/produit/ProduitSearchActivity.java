/*
 * Lets the user pick a fee, an order's complementary product or a product, and returns the chosen
 * row's content URI with RESULT_OK. Intent extras choose the mode: "frais" shows fee search,
 * complementary-only mode with a non-zero ordreId shows order products, otherwise the family tree
 * layout. In that layout a second container means two panes, with the family's products shown
 * beside the tree. Without it a picked family opens ProduitsOfFamilleSearchActivity for a result,
 * and a successful result is passed straight back to the caller.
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
import ch.idinfo.android.work.C;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

public class ProduitSearchActivity
        extends AppCompatActivity
        implements FamillesTreeFragment.Callbacks,
        ProduitsSearchFragment.Callbacks
{
    /**
     * Only set in the family tree branch; it stays false in the fee and order modes.
     */
    private boolean mTwoPane;
    private String mTypeCi;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        ActionBar actionBar = Screens.dialogWhenLargeWithActionBar(this);
        actionBar.setDisplayHomeAsUpEnabled(true);

        boolean frais = getIntent().getBooleanExtra("frais", false);
        int ordreId = getIntent().getIntExtra("ordreId", 0);
        mTypeCi = getIntent().getStringExtra("typeCi");

        if (frais) {
            actionBar.setTitle(getString(R.string.AjouterUnFrais));
            // On recreation the fragment manager restores the fragment, so adding it again would
            // stack a duplicate.
            if (bundle == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(android.R.id.content, ProduitsSearchFragment.newInstanceFrais())
                        .commit();
            }
        } else if (C.isProduitComplementaireOnly() && ordreId != 0) {
            actionBar.setTitle(getString(R.string.AjouterUnProduitComplementaire));
            if (bundle == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(android.R.id.content, ProduitsSearchFragment.newInstanceOrdre(ordreId))
                        .commit();
            }
        } else {
            setContentView(R.layout.activity_produit_search);
            actionBar.setTitle(getString(R.string.AjouterUnProduit));
            // The layout variant decides the mode: only the two-pane layout has
            // produits_container.
            mTwoPane = (findViewById(R.id.produits_container) != null);
            if (mTwoPane) {
                FamillesTreeFragment frag;
                frag = (FamillesTreeFragment) getSupportFragmentManager().findFragmentById(R.id.familles_fragment);
                // Single choice keeps the selected family highlighted while its products show
                // beside it.
                frag.setActivateOnItemClick(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up acts as cancel rather than navigating to a parent screen.
            setResult(RESULT_CANCELED);
            finish();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is forwarded, whatever the request code. On cancel this activity stays
        // open so another family can be chosen.
        switch (resultCode) {
        case RESULT_OK:
            setResult(RESULT_OK, data);
            finish();
            break;
        }
    }

    @Override
    public void onFamilleSelected(Cursor cursor) {
        // Columns 0 and 1 are _id and nom in the tree fragment's projection.
        if (mTwoPane) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(
                            R.id.produits_container,
                            ProduitsSearchFragment.newInstanceFamille(mTypeCi, cursor.getInt(0)))
                    .commit();
        } else {
            startActivityForResult(
                new Intent(this, ProduitsOfFamilleSearchActivity.class)
                    .putExtra("title", cursor.getString(1))
                    .putExtra("typeCi", mTypeCi)
                    .putExtra("familleId", cursor.getInt(0)),
                0);
        }
    }

    @Override
    public void onProduitSelected(Cursor cursor) {
        // The result is the product id appended to the content URI, e.g. id 42 gives
        // CONTENT_URI/42. The intent carries no action.
        Uri uri = ContentUris.withAppendedId(WorkContract.Produits.CONTENT_URI, cursor.getInt(0));
        setResult(RESULT_OK, new Intent(null, uri));
        finish();
    }

    @Override
    public void onOrdreProduitSelected(Cursor cursor) {
        // Order products are returned under their own content URI, so the caller can tell them
        // from catalogue products.
        Uri uri = ContentUris.withAppendedId(WorkContract.OrdreProduits.CONTENT_URI, cursor.getInt(0));
        setResult(RESULT_OK, new Intent(null, uri));
        finish();
    }
}
