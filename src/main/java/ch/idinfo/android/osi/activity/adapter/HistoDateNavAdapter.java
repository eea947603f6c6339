/*
 * Builds one list view per distinct movement date, each listing the terminal movements recorded on
 * that date. The dates are collected once, at construction, from all stored movements. For the
 * requested date, getView then swaps in a fresh MvtTerminalListAdapter: it detaches the previous
 * cursor from the hosting activity and fetches a new one through LoadDateTask, waiting for the
 * result before returning. A click on a movement opens SaisieActivity unless its status is 0, and
 * a long click toggles status 5 and 9 after confirmation. The context must be a HistoMvtActivity,
 * since cursor management casts it.
 */
package ch.idinfo.android.osi.activity.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.activity.HistoMvtActivity;
import ch.idinfo.android.osi.activity.SaisieActivity;
import ch.idinfo.android.osi.db.Database;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.joda.time.LocalDate;

public class HistoDateNavAdapter extends ArrayAdapter<LocalDate>
{
	/**
	 * Serves both as the ArrayAdapter resource given to super and as the layout inflated for each
	 * date view, so it must contain a ListView with id android.R.id.list.
	 */
	private static final int  layoutId = R.layout.histo_list;

	private final LayoutInflater mInflater;
	/**
	 * Holds the most recent query task; each loadDate call cancels it and replaces it.
	 */
	private       LoadDateTask   mLoadDateTask;
	private       Database       mDb;

	public HistoDateNavAdapter(final Context context, final Database db)
	{
		// buildDates is static because it must run before super returns; it never returns an empty
		// list.
		super(context, layoutId, buildDates(db));

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDb = db;
		Log.i("osimobile", "HistoDateNavAdapter");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LocalDate view = getItem(position);

		// Reuse/Create Views
		ViewHolder holder;
		// Standard holder reuse: the inner ListView is looked up once per inflated view and kept
		// in its tag.
		if (convertView == null) {
			Log.v("osimobile", "HDNA.getView = mInflater.inflate(..)" + view.toString("dd.MM.yyyy"));
			convertView = mInflater.inflate(layoutId, null);
			holder = new ViewHolder();
			holder.listView = (ListView) convertView.findViewById(android.R.id.list);

			convertView.setTag(holder);
		} else {
			Log.v("osimobile", "HDNA.getView = convertView " + view.toString("dd.MM.yyyy"));
			holder = (ViewHolder) convertView.getTag();
		}

		// On a reused view, the old cursor is first released from the activity and then dropped
		// with changeCursor(null), which closes it, so the activity no longer tracks a closed
		// cursor.
		if (holder.listView.getAdapter() instanceof MvtTerminalListAdapter) {
			MvtTerminalListAdapter oldAdapter = (MvtTerminalListAdapter) holder.listView.getAdapter();
			Cursor oldCursor = oldAdapter.getCursor();
			if (oldCursor != null) {
				((HistoMvtActivity)getContext()).stopManagingCursor(oldCursor);
			}
			oldAdapter.changeCursor(null);
		}
		// A new inner adapter is created on every getView call, so its patient and prestation
		// caches last only for that display of the date.
		MvtTerminalListAdapter listAdapter = new MvtTerminalListAdapter(getContext(), null, mDb);
		holder.listView.setAdapter(listAdapter);
		holder.listView.setOnItemClickListener(mOnClickListener);
		holder.listView.setOnItemLongClickListener(mOnLongClickListener);

		// Blocks until the background query finishes; the returned cursor is then handed to the
		// activity for lifecycle management.
		Cursor cursor = loadDate(view);
		((HistoMvtActivity)getContext()).startManagingCursor(cursor);
		listAdapter.changeCursor(cursor);
        listAdapter.notifyDataSetChanged();

		return convertView;
	}

	private final OnItemClickListener mOnClickListener = new OnItemClickListener()
	{
		public void onItemClick(AdapterView parent, View v, int position, long id)
		{
			onListItemClick((ListView) parent, v, position, id);
		}
	};
	private final OnItemLongClickListener mOnLongClickListener = new OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id)
		{
			// The parent is the inner ListView set up in getView, so its adapter is always an
			// MvtTerminalListAdapter.
			MvtTerminalListAdapter mvtAdapter = (MvtTerminalListAdapter) ((ListView)adapter).getAdapter();

			Object It = mvtAdapter.getItem(position);
			// Items that are not a Cursor are ignored, but the long click is still reported as
			// consumed.
			if (It instanceof Cursor) {
				final Cursor cursor = (Cursor) It;

				// Column indexes follow MvtTerminauxQuery.PROJECTION: 0 is _id and 5 is status.
				final int mvtId = DbUtils.getInteger(cursor, 0);
				// Captured as final, so the dialog acts on the status read at long-click time, not
				// at confirmation time.
				final int status = DbUtils.getInteger(cursor, 5);

				// Statut 5 : mouvement actif, statut 9 : mouvement supprimé
				String message;
				if (status == 5) {
					message = getContext().getResources().getString(R.string.Supprimer) + " ?";
				} else if (status == 9) {
					message = getContext().getResources().getString(R.string.Reactiver) + " ?";
				} else {
					// Any status other than 5 or 9 (for example 0) cannot be toggled; only a toast
					// is shown.
					Toast.makeText(getContext(), 
							getContext().getResources().getString(R.string.InterventionEnCours),
							Toast.LENGTH_SHORT)
							.show();
                    return true;
				}
				String yes = getContext().getResources().getString(R.string.OK);
				String no = getContext().getResources().getString(R.string.Annuler);

				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(message)
				   .setPositiveButton(yes, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
		                    if (status == 5) {
		                    	mDb.updateMvtTerminalStatus(mvtId, 9);
								Toast.makeText(getContext(),
										getContext().getResources().getText(R.string.MouvementSupprime),
										Toast.LENGTH_SHORT)
										.show();
								Log.i("osimobile", "- deleted");
		                    } else {
		                    	mDb.updateMvtTerminalStatus(mvtId, 5);
								Toast.makeText(getContext(),
										getContext().getResources().getText(R.string.MouvementReactive),
										Toast.LENGTH_SHORT)
										.show();
								Log.i("osimobile", "- reactivated");
		                    }
		                    // Refreshing the outer adapter makes getView rebuild the date view
		                    // with a fresh cursor, so the row shows the new status.
		                    HistoDateNavAdapter.this.notifyDataSetChanged();
		                    
				       }
				   })
				   .setNegativeButton(no, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				    	   // User cancelled the dialog
				       }
				   });
				builder.show();
			}

			return true;
		}
	};

	private Cursor loadDate(LocalDate date) 
	{
		// cancel(false) does not interrupt a query already running; it only makes the isCancelled
		// checks in doInBackground return null.
		if (mLoadDateTask != null) {
			mLoadDateTask.cancel(false);
			mLoadDateTask = null;
		}
		mLoadDateTask = new LoadDateTask();
		mLoadDateTask.execute(date);

		try {
			// get() blocks the calling thread until doInBackground completes; interruption or a
			// failure inside the task yields null.
			return mLoadDateTask.get();	// On attend que la réponse arrive
		} catch (InterruptedException e) {
			Log.v("osimobile", "loadDate:"+e.toString());
			return null;
		} catch (ExecutionException e) {
			Log.v("osimobile", "loadDate:"+e.toString());
			return null;
		}
	}
	
	/**
	 * Retourner la position dans la liste qui contient la date d'aujourd'hui.
	 */
	public int getNowPosition()
	{
		// If today is absent the loop runs to the end and the method returns getCount(); for
		// example, with two dates and neither is today, it returns 2.
		final int c = getCount();
		final LocalDate now = LocalDate.now();
		int i;
		for (i=0 ; i<c ; i++) {
			if (now.equals(getItem(i))) {
				return i;
			}
		}
		return i;	// i=c si la date du jour n'est pas dans la liste
	}

	/**
	 * Lorsqu'un mouvement est cliqué, ouvrir le formulaire de saisie pour ce mouvement.
	 */
	private void onListItemClick(ListView l, View v, int position, long id) 
	{
		MvtTerminalListAdapter adapter = (MvtTerminalListAdapter) l.getAdapter();
		Object It = adapter.getItem(position);

		if (It instanceof Cursor) {
			Cursor cursor = (Cursor) It;
			
			// Status 0 blocks opening the entry form; every other status, including 9, opens it.
			final int status = DbUtils.getInteger(cursor, 5);
			if (status == 0) {
				Toast.makeText(getContext(), 
						getContext().getResources().getString(R.string.InterventionEnCours),
						Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent intent = new Intent(getContext(), SaisieActivity.class);
				// The movement _id, column 0, is passed as a long extra under this key.
				intent.putExtra("ch.idinfo.android.osi.MvtDetId", DbUtils.getInteger(cursor, 0).longValue());
				getContext().startActivity(intent);
				adapter.notifyDataSetChanged();
			}
		}

	}

	private static List<LocalDate> buildDates(final Database db)
	{
		// Only datePrestation is requested, and the dates keep the order in which the cursor
		// returns them.
		final Cursor cursor = db.getAllMvtTerminals(new String[] {"datePrestation"});
		final List<LocalDate> dates = new ArrayList<LocalDate>();

		try {
			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				while (!cursor.isAfterLast()) {
					LocalDate date = DbUtils.getLocalDate(cursor, 0);
					// LocalDate equality collapses all movements of the same day into one entry.
					if (!dates.contains(date))
						dates.add(date);
					cursor.moveToNext();
				} 
			}
			
		} finally {
			// Placed in finally so the list holds at least today whenever the method returns
			// normally, including when there are no movements.
			if (dates.isEmpty()) {
				dates.add(LocalDate.now());
			}		
			DbUtils.close(cursor);
		}
		Log.v("osimobile", "Dates="+dates.toString());		
		return dates;
	}

	/**
	 * Réservoir des Vues.
	 */
	static class ViewHolder {
		protected ListView listView;
	}
	
	/**
	 * Demande de charger un Cursor des mouvements d'une date.
	 */
	private final class LoadDateTask extends AsyncTask<LocalDate, Void, Cursor>
	{
		@Override
		protected Cursor doInBackground(LocalDate... params) 
		{
			final LocalDate date = params[0];
			// Checked both before and after the query, so a task cancelled by a later loadDate
			// delivers null.
			if (isCancelled()) {
				return null;
			}

			final Cursor cursor = mDb.getMvtTerminalsFor(date, MvtTerminauxQuery.PROJECTION);

			if (isCancelled()) {
				return null;
			}

			return cursor;
		}
	}

	/**
	 * Les colonnes de la table MouvementTerminaux que l'on requète.
	 */
	private static final class MvtTerminauxQuery
	{
		/**
		 * The order is significant: both adapters read by index (0 _id, 1 date, 2 idProduit, 3
		 * idRolePat, 4 dateNaissancePat, 5 status, 6 saisieDifferee).
		 */
		static final String[] PROJECTION = {
				"_id",
				"datePrestation",
				"idProduit",
				"idRolePat",
				"dateNaissancePat",
				"status",
				"saisieDifferee",
		};
		
	}

}
