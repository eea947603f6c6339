/*
 * Shows one task: a header with its time range, its prestation for Osiris-type tasks, and its
 * patients, above the list of the task's planned prestations. `onCreate` loads the `Tache`, its
 * patients and the prestation from `Database`, builds the header text and sets up
 * `PrestationIniListAdapter`. Long-pressing a row stores that row's `PrestationIni` in
 * `mPrestIniSelCtxMenu`; choosing a menu item then passes its fields as extras to
 * `PrestationIniDetActivity`. `mDb` is shared by `onCreate` and the adapter's `getView`, and is
 * closed in `onDestroy`.
 */
package ch.idinfo.android.osi.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.rest.patient.Patient;
import ch.idinfo.rest.planif.Tache;
import ch.idinfo.rest.produit.Produit;

import org.springframework.util.StringUtils;

/**
 * Page avec les détail d'une tache, et qui comporte la liste des prestations prévues associées à la tâche.<br/>
 */
public class PrestationIniListActivity extends ListActivity
{
    private Database mDb;
    /**
     * Set in `onCreateContextMenu` and read in `onContextItemSelected`, so the menu must be built
     * before an item is chosen. It is null when the menu was opened for another view.
     */
    private Tache.PrestationIni mPrestIniSelCtxMenu;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prestation_ini_list);

        final Bundle extras = getIntent().getExtras();

        mDb = new Database(this, AuthUtils.getAccountSilently(this));
        final Tache tache = mDb.getTacheFull(extras.getInt("ch.idinfo.android.osi.TacheId"));
        final Patient[] patients = mDb.getPatientsFromRoleIds(tache.getRoleIds());
        // searching for prestation
        Produit prestation = null;
        // Only Osiris-type tasks treat the intervention id as a prestation id. For other tasks
        // `prestation` stays null and the header has no reference line.
        if (Tache.TYPE_OSIRIS == tache.getTypePlanif())
        {
            prestation = mDb.getPrestation(tache.getInterventionId());
        }

        // building UI
        final TextView tacheView = (TextView) findViewById(R.id.tacheView);
        registerForContextMenu(tacheView);
        // A missing BgColor extra reads as 0.
        tacheView.setBackgroundColor(extras.getInt("ch.idinfo.android.osi.BgColor"));
        final StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(tache.getDateDebut().toString("HH:mm"));
        strBuilder.append(" - ");
        strBuilder.append(tache.getDateFin().toString("HH:mm"));
        strBuilder.append("\n");
        if (prestation != null)
        {
            strBuilder.append(prestation.getRef1());
            strBuilder.append(" ");
            strBuilder.append(prestation.getRef2());
            strBuilder.append("\n");
            // The libelle is added only when it has text and differs from the second reference, so
            // the name is not repeated. For example, ref2 "Toilette" with libelle "Toilette" shows
            // a single line "A Toilette".
            if (StringUtils.hasText(tache.getLibelle()) && !tache.getLibelle().equals(prestation.getRef2()))
            {
                strBuilder.append(tache.getLibelle());
                strBuilder.append("\n");
            }
        }
        // Each patient adds a line such as "Dupont Jean [12]".
        for (final Patient patient : patients)
        {
            strBuilder.append(patient.getNom());
            strBuilder.append(" ");
            strBuilder.append(patient.getPrenom());
            strBuilder.append(" [");
            strBuilder.append(patient.getNoPatient());
            strBuilder.append("]");
            strBuilder.append("\n");
        }
        // The time line always ends in a newline, so this check always passes and only the
        // trailing newline is removed. For example, "08:00 - 08:30\nDupont Jean [12]\n" becomes
        // text ending at "]".
        if (strBuilder.indexOf("\n") != -1)
            strBuilder.deleteCharAt(strBuilder.lastIndexOf("\n"));
        tacheView.setText(strBuilder.toString());

        setListAdapter(new PrestationIniListAdapter(this, tache));
        // Long-pressing a list row now calls `onCreateContextMenu` with this list view as `v`.
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        // Cleared first so that a menu opened from another view cannot reuse an earlier row's
        // selection.
        mPrestIniSelCtxMenu = null;
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == getListView())
        {
            // For a long press in a ListView, `menuInfo` is an `AdapterContextMenuInfo`; its
            // `position` indexes the adapter's list of `PrestationIni`.
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            mPrestIniSelCtxMenu = (Tache.PrestationIni) getListView().getItemAtPosition(info.position);

            // The menu resource is shared with another screen, and three of its items are removed
            // for this page.
            getMenuInflater().inflate(R.menu.histomvt_context, menu);
            menu.setHeaderTitle(R.string.Intervention);
            menu.removeItem(R.id.menuDetailPatient);
            menu.removeItem(R.id.menuSupprimer);
            menu.removeItem(R.id.menuRestaurer);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The chosen item's id is never checked: every item opens the detail page, and returning
        // true marks the selection as handled.
        final Intent intent = new Intent(this, PrestationIniDetActivity.class);

        // These keys must match the ones `PrestationIniDetActivity` reads, and that activity
        // throws unless `PrestationId` is positive.
        intent.putExtra("ch.idinfo.android.osi.PrestationId", mPrestIniSelCtxMenu.getPrestationId());
        intent.putExtra("ch.idinfo.android.osi.Description", mPrestIniSelCtxMenu.getDescription());
        intent.putExtra("ch.idinfo.android.osi.Duree", mPrestIniSelCtxMenu.getDuree());
        intent.putExtra("ch.idinfo.android.osi.Libelle", mPrestIniSelCtxMenu.getLibelle());
        intent.putExtra("ch.idinfo.android.osi.CodeCumulId", mPrestIniSelCtxMenu.getCodeCumulId());

        startActivity(intent);

        return true;
    }

    @Override
    protected void onDestroy()
    {
        mDb.close();
        super.onDestroy();
    }

    /**
     * A non-static inner class, so `getView` can use the activity's `mDb`.
     */
    private final class PrestationIniListAdapter extends ArrayAdapter<Tache.PrestationIni>
    {
        final LayoutInflater inflater;

        public PrestationIniListAdapter(final Context context, final Tache tache)
        {
            // The superclass gets the layout id, but `getView` inflates its rows itself.
            super(context, R.layout.prestation_ini_det_item, tache.getPrestationInis());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, final View convertViewJ, final ViewGroup parent)
        {
            View view;

            if (convertViewJ == null)
            {
                view = inflater.inflate(R.layout.prestation_ini_det_item, null);

                final ViewHolder holder = new ViewHolder();
                holder.labelView = (TextView) view.findViewById(R.id.label);
                holder.valueView = (TextView) view.findViewById(R.id.value);
                view.setTag(holder);
            }
            else
            {
                view = convertViewJ;
            }

            final ViewHolder holder = (ViewHolder) view.getTag();
            final Tache.PrestationIni prestationIni = getItem(position);
            // One database lookup runs each time a row is bound, including rows recycled while
            // scrolling.
            final Produit prestation = mDb.getPrestation(prestationIni.getPrestationId());
            holder.labelView.setText(prestation.getRef1() + " " + prestation.getRef2());
            // A non-blank libelle replaces the prestation's name in the value column.
            if (StringUtils.hasText(prestationIni.getLibelle()))
            {
                holder.valueView.setText(prestationIni.getLibelle());
            }
            else
            {
                holder.valueView.setText(prestation.getNom());
            }
            return view;
        }

        class ViewHolder
        {
            protected TextView labelView;
            protected TextView valueView;
        }
    }
}
