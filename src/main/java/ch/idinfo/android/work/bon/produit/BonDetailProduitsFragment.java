/*
 * Lists the product lines of one bon, either the ordinary products or the frais lines depending on
 * the flag given to newInstance, loading them through a CursorLoader on the bon-products/products
 * join. Each load reports its row count, and each tap passes the cursor, moved to the tapped row,
 * to a Callbacks host. The host is the parent fragment when that implements Callbacks, otherwise
 * the activity. The column order of the projection is shared with the host, which reads the
 * selected row by index.
 */
package ch.idinfo.android.work.bon.produit;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

public class BonDetailProduitsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private Callbacks mCallbacks;
    private BonDetailProduitsAdapter mAdapter;

    /**
     * mBonId and mFrais are read from the arguments and drive the loader's selection.
     */
    private int mBonId;
    private boolean mFrais;

    public static BonDetailProduitsFragment newInstance(int bonId, boolean frais) {
        final BonDetailProduitsFragment f = new BonDetailProduitsFragment();

        final Bundle args = new Bundle(2);
        args.putInt("bonId", bonId);
        args.putBoolean("frais", frais);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBonId = getArguments().getInt("bonId");
        mFrais = getArguments().getBoolean("frais");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(mAdapter = new BonDetailProduitsAdapter());
        // Loader id 0 is enough because each instance runs a single loader.
        getLoaderManager().initLoader(0, null, this);

        // The empty text differs between the frais list and the product list.
        setEmptyText(getString(mFrais ? R.string.AucunFrais : R.string.AucunProduit));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The parent fragment is preferred, so a hosting fragment such as the products/frais split
        // receives the events instead of the activity.
        final Fragment parent = getParentFragment();
        if (parent instanceof Callbacks) {
            mCallbacks = (Callbacks) parent;
        } else {
            try {
                mCallbacks = (Callbacks) context;
            } catch (ClassCastException e) {
                // Rethrown with a message naming the context when neither the parent nor the
                // activity implements Callbacks.
                throw new ClassCastException(context.toString() + " must implement fragment's callbacks.");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The index of each column here is used by bindView and by the host: 0 id, 1 ref1, 2 nom,
        // 3 quantite, 4 unite_nom, 5 lieu_pesage_id, 6 numero_bon_pesage, 7 complementaire, 8
        // designation.
        return new CursorLoader(getActivity(), WorkContract.BonProduitsJoinProduits.CONTENT_URI,
                new String[]{"bon_produits._id", "produits.ref1",
                        "produits.nom", "bon_produits.quantite",
                        "produits.unite_nom", "bon_produits.lieu_pesage_id",
                        "bon_produits.numero_bon_pesage", "ordre_produits.complementaire",
                        "bon_produits.designation"},
                "bon_id = ? and bon_produits.frais = ?",
                new String[]{Integer.toString(mBonId), mFrais ? "1" : "0"},
                "bon_produits._id asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);

        // Reports the number of rows so the host can show or hide the list.
        mCallbacks.onLoadFinished(mFrais, data.getCount());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        final Cursor cursor = mAdapter.getCursor();
        // A position the cursor cannot move to produces no callback.
        if (cursor.moveToPosition(position)) {
            mCallbacks.onProduitSelected(cursor);
        }
    }

    /**
     * Built with empty from/to arrays, so the superclass binds no columns and bindView sets both
     * lines itself.
     */
    private class BonDetailProduitsAdapter extends SimpleCursorAdapter {
        public BonDetailProduitsAdapter() {
            super(getActivity(), android.R.layout.simple_list_item_2, null,
                    new String[0], new int[0], 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            final StringBuilder sb = new StringBuilder();
            // First line "ref1 : nom", second line the designation, falling back on nom when the
            // designation is null or empty. Example: ref1 "A12", nom "Vis", designation "" gives
            // "A12 : Vis\nVis".
            sb.append(cursor.getString(1)).append(" : ").append(cursor.getString(2)).append("\n");
            if (cursor.getString(8) == null || cursor.getString(8).length() == 0) {
                sb.append(cursor.getString(2));
            } else {
                sb.append(cursor.getString(8));
            }
            // A complementaire value of 1 adds a third line marking the product as complementary.
            if (cursor.getInt(7) == 1) {
                sb.append("\n(").append(getString(R.string.ProduitComplementaire)).append(")");
            }

            final TextView t1 = view.findViewById(android.R.id.text1);
            t1.setText(sb);
            final TextView t2 = view.findViewById(android.R.id.text2);
            // Second text line: quantity and unit, for example "2.5 kg".
            t2.setText(cursor.getDouble(3) + " " + cursor.getString(4));
        }
    }

    public interface Callbacks {
        void onLoadFinished(boolean frais, int nbMateriaux);

        void onProduitSelected(Cursor produit);
    }
}
