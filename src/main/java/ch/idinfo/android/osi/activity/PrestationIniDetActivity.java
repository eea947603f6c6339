/*
 * Shows the details of one planned prestation as a list of label and value rows. `onCreate` reads
 * the launching intent's extras, loads the `Prestation` and an optional `CodeCumul` from
 * `Database`, and puts the prestation's two references in the header. It then hands the values to
 * `PrestationDetAdapter`, which builds the rows once. The database opened in `onCreate` is closed
 * in `onDestroy`.
 */
package ch.idinfo.android.osi.activity;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.rest.produit.CodeCumul;
import ch.idinfo.rest.produit.Prestation;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * Page présentant le détail d'une prestation prévue dans une tache.<br/>
 */
public class PrestationIniDetActivity extends ListActivity
{
    private Database mDb;
    private CodeCumul mCodeCumul = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prestation_ini_det);

        mDb = new Database(this, AuthUtils.getAccountSilently(this));

        // A missing extra reads as 0, so an absent id is rejected the same way as zero or a
        // negative id.
        if (getIntent().getExtras().getInt("ch.idinfo.android.osi.PrestationId") <= 0)
        {
            throw new IllegalArgumentException("PRESTATION_ID must be provided");
        }

        final Prestation prestation = mDb.getPrestation(getIntent().getExtras().getInt("ch.idinfo.android.osi.PrestationId"));
        final String description = getIntent().getExtras().getString("ch.idinfo.android.osi.Description");
        final int duree = getIntent().getExtras().getInt("ch.idinfo.android.osi.Duree");
        final String libelle = getIntent().getExtras().getString("ch.idinfo.android.osi.Libelle");

        // When this id is zero or missing, `mCodeCumul` stays null and `buildItems` leaves out the
        // Cumul row.
        if (getIntent().getExtras().getInt("ch.idinfo.android.osi.CodeCumulId") > 0)
        {
            mCodeCumul = mDb.getCodeCumul(getIntent().getExtras().getInt("ch.idinfo.android.osi.CodeCumulId"));
        }
        ((TextView) findViewById(R.id.prestationField)).setText(prestation.getRef1() + " " + prestation.getRef2());
        // The rows are fixed here from the extras and are not reloaded while the page is open.
        setListAdapter(new PrestationDetAdapter(this, prestation, description, duree, libelle, mCodeCumul));
    }

    @Override
    protected void onDestroy()
    {
        // `mDb` is only read in `onCreate`, so it can be closed here before the superclass
        // teardown.
        mDb.close();
        super.onDestroy();
    }

    /**
     * One row: a string resource id used as the label, and the text shown next to it.
     */
    private static final class PrestationDetItem
    {
        final int labelId;
        final String value;

        PrestationDetItem(final int resId, final String value)
        {
            this.labelId = resId;
            this.value = value;
        }
    }

    private static final class PrestationDetAdapter extends ArrayAdapter<PrestationDetItem>
    {
        private final LayoutInflater mInflater;
        /**
         * The same layout is given to the superclass and inflated in `getView`.
         */
        private static final int mResId = R.layout.prestation_ini_det_item;

        /**
         * Caches a row's two TextViews in the view's tag, so `findViewById` runs only when a row
         * is first inflated.
         */
        static class ViewHolder
        {
            protected TextView label;
            protected TextView value;
        }

        public PrestationDetAdapter(final Context context, final Prestation prestation, final String description,
                final int duree, final String libelle, final CodeCumul codeCumul)
        {
            super(context, mResId, buildItems(context, prestation, description, duree, libelle, codeCumul));

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Row order is fixed: Prestation always first, then Description, Duree and Cumul, each
         * only when present. For example, an empty libelle, description "x", duree 0 and no code
         * cumul give two rows: Prestation with the prestation's own description, then Description
         * "x".
         */
        private static List<PrestationDetItem> buildItems(final Context context, final Prestation prestation,
                final String description, final int duree, final String libelle, final CodeCumul codeCumul)
        {
            final List<PrestationDetItem> items = new ArrayList<PrestationDetItem>();

            // `hasText` is false for null, empty or whitespace-only text, so a blank libelle falls
            // back to the prestation's description.
            if (StringUtils.hasText(libelle))
            {
                items.add(new PrestationDetItem(R.string.Prestation, libelle));
            }
            else
            {
                items.add(new PrestationDetItem(R.string.Prestation, prestation.getDescription()));
            }
            if (StringUtils.hasText(description))
            {
                items.add(new PrestationDetItem(R.string.Description, description));
            }
            // Zero, a negative value or a missing extra leaves the row out; the number is shown as
            // it is, with no unit.
            if (duree > 0)
            {
                items.add(new PrestationDetItem(R.string.Duree, Integer.toString(duree)));
            }
            if (codeCumul != null)
            {
                items.add(new PrestationDetItem(R.string.Cumul, codeCumul.getAbrege()));
            }

            return items;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            View view;

            if (convertView == null)
            {
                view = mInflater.inflate(mResId, null);

                final ViewHolder holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.label);
                holder.value = (TextView) view.findViewById(R.id.value);
                view.setTag(holder);
            }
            else
            {
                // A recycled view was inflated by the branch above, so its tag already holds a
                // `ViewHolder`.
                view = convertView;
            }

            final ViewHolder holder = (ViewHolder) view.getTag();
            final PrestationDetItem item = getItem(position);
            // The int overload of `setText` resolves `labelId` as a string resource.
            holder.label.setText(item.labelId);
            holder.value.setText(item.value);

            return view;
        }
    }
}
