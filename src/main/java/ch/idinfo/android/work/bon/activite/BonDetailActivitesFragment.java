/*
 * Lists the activity rows of one bon, either its expense rows or its ordinary ones, depending on
 * the "frais" argument. A CursorLoader queries the bon-activities-joined-with-tasks URI, and the
 * inner adapter formats each row into two text lines. Each finished load and each tapped row is
 * reported through Callbacks. The callbacks go to the parent fragment when it implements
 * Callbacks, otherwise to the host activity.
 */
package ch.idinfo.android.work.bon.activite;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.work.C;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

import org.joda.time.Duration;

public class BonDetailActivitesFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    public static BonDetailActivitesFragment newInstance(int bonId, boolean frais) {
        BonDetailActivitesFragment fragment = new BonDetailActivitesFragment();
        Bundle arguments = new Bundle(2);
        arguments.putInt("bonId", bonId);
        arguments.putBoolean("frais", frais);
        fragment.setArguments(arguments);
        return fragment;
    }

    private Callbacks mCallbacks;

    private int mBonId;
    private boolean mFrais;

    private BonDetailActivitesAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is used without a null check, so the fragment must be built through
        // newInstance.
        mBonId = getArguments().getInt("bonId");
        mFrais = getArguments().getBoolean("frais");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts without a cursor, and rows appear once onLoadFinished swaps one in.
        setListAdapter(mAdapter = new BonDetailActivitesAdapter());

        // Loader id 0 is the only loader here, and onCreateLoader ignores both its id and its
        // args.
        getLoaderManager().initLoader(0, null, this);

        // The empty text names expenses or activities to match the kind of row this instance
        // lists.
        setEmptyText(getString(mFrais ? R.string.AucunFrais : R.string.AucuneActivite));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A parent fragment that implements Callbacks wins over the activity, so a child instance
        // reports to its parent fragment, not to the activity.
        if (getParentFragment() instanceof Callbacks) {
            mCallbacks = (Callbacks) getParentFragment();
        } else {
            try {
                mCallbacks = (Callbacks) context;
            } catch (ClassCastException ex) {
                throw new ClassCastException(
                        context.toString() + " must implement fragment's callbacks.");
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
        // The projection order fixes the column indices: bindView reads 1 to 5, and the
        // onActiviteSelected receiver reads 0 to 7. Reordering these columns breaks both. The
        // frais flag is bound as "1" or "0" to match the stored boolean.
        final CursorLoader loader = new CursorLoader(getActivity(),
                WorkContract.BonActivitesJoinTaches.CONTENT_URI,
                new String[]{
                        "bon_activites._id",
                        "taches.nom",
                        "objet",
                        "resume",
                        "duree_reelle",
                        "duree_facturee",
                        "mention_prix_id",
                        "code_suivi_id"},
                "bon_id = ? and bon_activites.frais = ?",
                new String[]{Integer.toString(mBonId), mFrais ? "1" : "0"},
                "taches.seq asc");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);

        // The row count lets the receiver show or hide its container; frais tells it which list
        // finished.
        mCallbacks.onLoadFinished(mFrais, data.getCount());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Cursor cursor = mAdapter.getCursor();
        // The adapter's cursor is positioned on the tapped row before the callback reads its
        // columns.
        if (cursor.moveToPosition(position)) {
            mCallbacks.onActiviteSelected(cursor);
        }
    }

    private class BonDetailActivitesAdapter
            extends SimpleCursorAdapter {

        public BonDetailActivitesAdapter() {
            // The from and to mappings are empty, so super.bindView binds nothing and both text
            // lines are set by hand below.
            super(getActivity(), android.R.layout.simple_list_item_2, null, new String[]{}, new int[]{}, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            ((TextView) view.findViewById(android.R.id.text1))
                    .setText(cursor.getString(1) + " : " + cursor.getString(2));

            String resume = cursor.getString(3);
            StringBuilder text = new StringBuilder();
            // An empty or null resume adds no line, so the second line then starts directly with
            // the real duration.
            if (!TextUtils.isEmpty(resume)) {
                text.append(resume).append('\n');
            }

            // duree_reelle is in minutes. For example, 90 gives a 90-minute Duration, which
            // toPeriod turns into 1 hour 30 minutes before C.TIME_FORMATTER prints it.
            Duration duree = Duration.standardMinutes(cursor.getLong(4));
            text.append(getString(R.string.DureeReelle_))
                    .append(' ')
                    .append(C.TIME_FORMATTER.print(duree.toPeriod()));

            // The billed duration is optional, and a NULL column leaves only the real duration on
            // the second line.
            if (!cursor.isNull(5)) {
                Duration dureeFacturee = Duration.standardMinutes(cursor.getLong(5));
                text.append(' ')
                        .append(getText(R.string.facturee_))
                        .append(' ')
                        .append(C.TIME_FORMATTER.print(dureeFacturee.toPeriod()));
            }

            ((TextView) view.findViewById(android.R.id.text2)).setText(text);
        }

    }

    /**
     * These are implemented by the parent fragment or the host activity that receives the list's
     * events.
     */
    public interface Callbacks {
        void onActiviteSelected(Cursor cursor);

        void onLoadFinished(boolean frais, int count);
    }

}
