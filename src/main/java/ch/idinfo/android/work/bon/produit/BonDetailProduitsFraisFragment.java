/*
 * Shows the product lines and the frais lines of one bon side by side in a split layout, each in a
 * BonDetailProduitsFragment child, and acts as their Callbacks host. The options menu opens a
 * product search with request code 0 for products and 1 for frais. The result is inserted as a new
 * bon-products link row, and the quantity dialog is then opened on it. Tapping an existing line
 * opens the same dialog filled from that row.
 */
package ch.idinfo.android.work.bon.produit;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

public class BonDetailProduitsFraisFragment extends Fragment implements BonDetailProduitsFragment.Callbacks {
    private Uri mUri;
    /**
     * 0 means no ordre; the product search is then started without an ordreId.
     */
    private int mOrdreId;

    private View mFraisContainer;

    public static BonDetailProduitsFraisFragment newInstance(final Uri uri, final int ordreId) {
        final BonDetailProduitsFraisFragment f = new BonDetailProduitsFraisFragment();

        final Bundle args = new Bundle(2);
        args.putParcelable("uri", uri);
        args.putInt("ordreId", ordreId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUri = getArguments().getParcelable("uri");
        mOrdreId = getArguments().getInt("ordreId");

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_bon_produits, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The split layout supplies two containers: container1 holds the product list and
        // container2 the frais list.
        final View v = inflater.inflate(R.layout.fragment_simple_split, container, false);

        mFraisContainer = v.findViewById(R.id.container2);
        // After recreation the child fragment manager restores both lists itself, so they are only
        // added on a first creation.
        if (savedInstanceState == null) {
            // The second path segment of the bon URI is parsed as the bon id; a non-numeric
            // segment throws NumberFormatException.
            final int bonId = Integer.parseInt(mUri.getPathSegments().get(1));
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container1, BonDetailProduitsFragment.newInstance(bonId, false))
                    .replace(R.id.container2, BonDetailProduitsFragment.newInstance(bonId, true))
                    .commit();
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.add) {
            // Request code 0 limits the search to the types "article,prest,libelle" and adds the
            // ordre when there is one.
            final Intent i = new Intent(getActivity(), ProduitSearchActivity.class).putExtra("typeCi", "article,prest,libelle");
            if (mOrdreId != 0) {
                startActivityForResult(i.putExtra("ordreId", mOrdreId), 0);
            } else {
                startActivityForResult(i, 0);
            }

            return true;
        } else if (itemId == R.id.add_frais) {
            // Request code 1 marks the chosen product as frais in onActivityResult.
            startActivityForResult(new Intent(getActivity(), ProduitSearchActivity.class).putExtra("frais", true), 1);

            return true;
        } else {

            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Any result other than RESULT_OK, such as a cancelled search, adds nothing.
        if (resultCode == Activity.RESULT_OK) {
            double quantite = 0;
            String ref1;
            String nom;
            Uri link;
            // A result under the OrdreProduits path is a line of the ordre; anything else is taken
            // as a product URI.
            if (data.getData().getPath().startsWith(WorkContract.OrdreProduits.CONTENT_URI.getPath())) {
                Cursor cOrdreProd = getActivity().getContentResolver().query(
                        data.getData(), new String[]{"quantite", "produit_ref1", "produit_nom"},
                        null, null, null);
                try {
                    if (!cOrdreProd.moveToFirst()) {
                        // A URI that matches no row throws, so no link row is inserted.
                        throw new IllegalStateException("Cannot find " + data.getData());
                    }

                    quantite = cOrdreProd.getDouble(0);
                    ref1 = cOrdreProd.getString(1);
                    nom = cOrdreProd.getString(2);
                } finally {
                    cOrdreProd.close();
                }

                // An ordre line is linked by ordre_produit_id, takes over the ordre's quantity,
                // and is never frais.
                final ContentValues cvLink = new ContentValues(4);
                cvLink.put("bon_id", Integer.parseInt(mUri.getLastPathSegment()));
                cvLink.put("ordre_produit_id", Integer.parseInt(data.getData().getLastPathSegment()));
                cvLink.put("quantite", quantite);
                cvLink.put("frais", false);
                link = getActivity().getContentResolver().insert(WorkContract.BonProduits.CONTENT_URI, cvLink);
            } else {
                Cursor cProduit = getActivity().getContentResolver().query(data.getData(), new String[]{
                        "ref1", "nom"
                }, null, null, null);
                try {
                    if (!cProduit.moveToFirst()) {
                        throw new IllegalStateException("Cannot find " + data.getData());
                    }

                    ref1 = cProduit.getString(0);
                    nom = cProduit.getString(1);
                } finally {
                    cProduit.close();
                }

                final ContentValues cvLink = new ContentValues(4);
                cvLink.put("bon_id", Integer.parseInt(mUri.getLastPathSegment()));
                // A plain product is linked by produit_id with quantity 0, and it is frais only
                // for request code 1.
                cvLink.put("produit_id", Integer.parseInt(data.getData().getLastPathSegment()));
                cvLink.put("quantite", quantite);
                cvLink.put("frais", requestCode == 1);
                link = getActivity().getContentResolver().insert(WorkContract.BonProduits.CONTENT_URI, cvLink);
            }

            // The short newInstance is used, so the new line gets no weighing data and can still
            // be deleted from the dialog.
            BonDetailProduitQuantiteDialog.newInstance(link, ref1, nom, quantite).show(getFragmentManager(), null);
        }
    }

    @Override
    public void onLoadFinished(boolean frais, int nbLignes) {
        // Only the frais list is hidden when empty, and only on phones. Example: zero frais lines
        // on a phone set the second container to GONE.
        if (frais && Screens.isPhone(getActivity())) {
            mFraisContainer.setVisibility(nbLignes > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onProduitSelected(Cursor produit) {
        // The indices follow the projection of BonDetailProduitsFragment: 0 link id, 1 ref1, 2
        // nom, 3 quantite, 5 lieu_pesage_id, 6 numero_bon_pesage, 7 complementaire, 8 designation.
        final Uri linkUri = ContentUris.withAppendedId(WorkContract.BonProduits.CONTENT_URI, produit.getInt(0));
        final String produitRef1 = produit.getString(1);
        final String produitNom = produit.getString(2);
        final double quantite = produit.getDouble(3);
        final Integer lieuPesageId = DbUtils.getInteger(produit, 5);
        final String numeroPesage = produit.getString(6);
        // Mandatory only when complementaire is present and 0: null gives false, 1 gives false, 0
        // gives true, and true hides the delete button.
        final boolean mandatory = !produit.isNull(7) && produit.getInt(7) == 0;

        // The designation is passed as the description unless it is null, in which case the
        // product name is used.
        BonDetailProduitQuantiteDialog.newInstance(linkUri, produitRef1, produit.getString(8) != null ?
                produit.getString(8) : produitNom, quantite, lieuPesageId, numeroPesage, mandatory).show(getFragmentManager(), null);
    }
}
