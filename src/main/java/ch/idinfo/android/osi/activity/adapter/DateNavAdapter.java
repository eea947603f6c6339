package ch.idinfo.android.osi.activity.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.activity.PlanifDetActivity;
import ch.idinfo.android.osi.activity.PlanifDetSaisieActivity;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.rest.planif.Tache;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.springframework.util.StringUtils;

/**
 * Une liste paginée des jours entre la première et la dernière tâche planifiée. Chaque page contient une liste de
 * type {@link PlanifListAdapter}.<br/>
 * 
 * A noter que tant que la vue associée à une page n'a pas été générée, l'adapter de cette page n'est pas créé.
 * 
 */
public class DateNavAdapter extends ArrayAdapter<LocalDate>
{
    private static final int resId = R.layout.planif_list;
    private final LayoutInflater mInflater;
    private final Database mDb;
    /**
     * One listener is shared by every page, and the position it receives is within that page's
     * inner list.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(final AdapterView parent, final View view, final int position, final long id)
        {
            onListItemClick((ListView) parent, view, position, id);
        }
    };

    static class ViewHolder
    {
        protected ListView listView;
    }

    /**
     * Construit la liste des dates à partir des tâches de la base de données.
     * 
     * @param context
     */
    public DateNavAdapter(final Context context, final Database db)
    {
        super(context, resId, buildDates(db));
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDb = db;
    }

    /**
     * La position de la date d'aujourd'hui, ou le nombre d'éléments si elle n'est pas dans la liste.
     * 
     * @return
     */
    public int getNowPosition()
    {
        final int count = getCount();
        final LocalDate now = LocalDate.now();
        int i;
        for (i = 0; i < count; i++)
        {
            if (now.equals(getItem(i)))
            {
                return i;
            }
        }
        // When today is absent, count is returned, which is not a valid index. Callers must
        // compare it with getCount() before using it.
        return i;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        final LocalDate date = getItem(position);

        View view;
        if (convertView == null)
        {
            // A page's PlanifListAdapter is created, and its day loaded, only when the page is
            // first inflated. Later binds reuse that adapter.
            Log.v("osimobile", "DNA: create view for " + date.toString("dd.MM.yyyy"));
            view = mInflater.inflate(resId, null);

            final ViewHolder holder = new ViewHolder();
            holder.listView = (ListView) view.findViewById(android.R.id.list);
            final PlanifListAdapter adapter = new PlanifListAdapter(getContext(), mDb);
            holder.listView.setAdapter(adapter);
            holder.listView.setOnItemClickListener(mOnClickListener);
            view.setTag(holder);
            // charge les planifications de la date
            adapter.loadDate(date);
        }
        else
        {
            view = convertView;
        }
        final ViewHolder holder = (ViewHolder) view.getTag();
        // A recycled page may still show another day, and the flag tells loadDate whether the date
        // is unchanged.
        if (convertView != null)
        {
            Log.v("osimobile", "DNA: refresh view for " + date.toString("dd.MM.yyyy"));
            // rafraichit la vue
            final PlanifListAdapter planifAdapter = (PlanifListAdapter) holder.listView.getAdapter();
            planifAdapter.loadDate(date, planifAdapter.getDate().equals(date));
        }

        return view;
    }

    /**
     * Reloads the page at itemPosition with the flag set. The view must come from this adapter's
     * getView so that its tag holds a ViewHolder.
     */
    public void refreshView(final int itemPosition, final View view)
    {
        final ViewHolder holder = (ViewHolder) view.getTag();
        final PlanifListAdapter planifAdapter = (PlanifListAdapter) holder.listView.getAdapter();
        planifAdapter.loadDate(getItem(itemPosition), true);
    }

    // handler d'un click sur un item de la liste, l'argument position est dans la liste, pas dans les adapters
    private void onListItemClick(final ListView listView, final View v, final int position, final long id)
    {

        final PlanifListAdapter adapter = (PlanifListAdapter) listView.getAdapter();
        final PlanifListAdapter.PlanifItem item = adapter.getItem(position);
        // Only rows of view type 1 react to a click, and other rows are ignored.
        if (adapter.getItemViewType(position) == 1)
        {
            if (Tache.TYPE_OSIRIS == item.tache.getTypePlanif())
            { // intervention
                if (item.mvtTerminal == null)
                {
                    // non démarré: page de détail de l'intervention
                    final Intent intent = new Intent(getContext(), PlanifDetActivity.class);
                    intent.putExtra("ch.idinfo.android.osi.TacheId", item.tacheId);
                    intent.putExtra("ch.idinfo.android.osi.BgColor",
                            ((PlanifListAdapter) listView.getAdapter()).findColor(item.tache.getInterventionId()));
                    getContext().startActivity(intent);
                }
                else
                {
                    // Started interventions, where mvtTerminal is set, open the entry page instead
                    // of the detail page.
                    final Intent intent = new Intent(getContext(), PlanifDetSaisieActivity.class);
                    intent.putExtra("ch.idinfo.android.osi.TacheId", item.tacheId);
                    intent.putExtra("ch.idinfo.android.osi.BgColor",
                            ((PlanifListAdapter) listView.getAdapter()).findColor(item.tache.getInterventionId()));
                    getContext().startActivity(intent);
                }
            }
            else
            { // tache
                if (StringUtils.hasText(item.tache.getDescription()))
                {
                    // Description existe: Afficher
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setIcon(R.drawable.clipboard);
                    builder.setTitle(item.tache.getDateDebut().toString("HH:mm") + " - "
                            + item.tache.getDateFin().toString("HH:mm"));
                    builder.setMessage(item.tache.getLibelle() + "\n" + item.tache.getDescription());
                    builder.setPositiveButton(getContext().getString(R.string.OK), null);
                    builder.show();
                }
                else
                {
                    // description inexistante: Afficher
                    Toast.makeText(
                            getContext(),
                            getContext().getText(R.string.Description) + ": "
                                    + getContext().getText(R.string.Non).toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Requête sur la base de données pour créer la liste des dates (au plus 31 jours consécutifs, aujourd'hui
     * compris dans l'intervalle) qui deviendront les pages de la liste des planifications.
     * 
     * @param db
     * @return
     */
    private static List<LocalDate> buildDates(final Database db)
    {
        // Only dateDebut is queried, so every read below uses column 0.
        final Cursor tacheCursor = db.getTacheList(new String[] { "dateDebut" }, null, null, null);
        final LocalDate nowDate = LocalDate.now();
        // Both bounds start at today, so the range stretches to include today before the 31-day
        // cap is applied.
        LocalDate low = nowDate;
        LocalDate high = nowDate;
        final ArrayList<LocalDate> adapterList = new ArrayList<LocalDate>();
        try
        {
            if (tacheCursor.getCount() > 0)
            {
                tacheCursor.moveToFirst();
                while (!tacheCursor.isAfterLast())
                {
                    // start date of the tache
                    final LocalDate deb = DbUtils.getLocalDate(tacheCursor, 0);
                    final LocalDate fin = DbUtils.getLocalDate(tacheCursor, 0);
                    // update low and high if necessary
                    if (deb.isBefore(low))
                    {
                        low = deb;
                    }
                    if (fin.isAfter(high))
                    {
                        high = fin;
                    }
                    tacheCursor.moveToNext();
                }
                // fill the daylist
                int i = 0;
                if (low.isBefore(nowDate.minusDays(30)))
                {
                    low = high.minusDays(30).isAfter(nowDate) ? nowDate : high.minusDays(30);
                }
                // At most 31 days are listed from the earliest date, since i is compared before
                // being incremented. For example, tasks from 5 days ago to 10 days ahead give 16
                // pages. If the earliest is 40 days back, the list starts 30 days before the latest
                // date, or today when that is later, so that today is in it.
                while ((low.isBefore(high) || low.isEqual(high)) && i++ < 31)
                {
                    adapterList.add(low);
                    low = low.plusDays(1);
                }
            }
            else
            {
                // no date: preselect now
                adapterList.add(low);
            }
        }
        finally
        {
            // Runs even if reading a date throws, so the cursor is always closed.
            DbUtils.close(tacheCursor);
        }

        return adapterList;
    }
}
