/*
 * Displays one day's planning as list rows: tasks and terminal movements are read from the local
 * database and sorted by start time. loadDate shows a loading row, then starts a background task
 * that builds PlanifItem objects off the UI thread. onPostExecute publishes the items, the
 * configuration and the last active movement together, then refreshes the list. getView picks one
 * of three row layouts: loading placeholder, task, or standalone movement. Prestation lookups and
 * their parsed colours are cached in sparse arrays that both threads reach through synchronized
 * methods.
 */
package ch.idinfo.android.osi.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.idinfo.android.lib.util.CollectionUtils;
import ch.idinfo.android.osi.C;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.activity.LabelsView;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.osi.util.LabelUtils;
import ch.idinfo.rest.osimobile.OsimobileConf;
import ch.idinfo.rest.patient.Patient;
import ch.idinfo.rest.planif.Tache;
import ch.idinfo.rest.produit.MvtTerminal;
import ch.idinfo.rest.produit.Prestation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.springframework.util.StringUtils;

public class PlanifListAdapter extends BaseAdapter {

	/**
	 * planif. item types abstraction
	 * 
	 */
	public static class PlanifItem {
		/**
		 * A non-null value makes getItemViewType treat the item as a task row (type 1); otherwise
		 * it is a movement row (type 2).
		 */
		Integer tacheId; // null if item does not come from a tache
		Tache tache; // null if item does not come from a tache
		MvtTerminal mvtTerminal; // null if item has no mvt terminal

		Patient[] patients; // null if not available

		/**
		 * Sort key for the list. It starts as the task's start time, and the task's matched
		 * movement replaces it with that movement's prestation date.
		 */
		DateTime dateDebut;
	}

	/**
	 * An empty item contains nothing but is still an item
	 *
	 */
	private static class EmptyPlanifItem extends PlanifItem {

	}

	/**
	 * Cached child views stored in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		RelativeLayout layout;
		ImageView iconView; // available for types 1 & 2
		TextView heuresField;
		TextView textField;
		Drawable defaultBackground;// for the moment, only for mvt view type.

		// only tache view type
		ImageView iconAnniv;
		LabelsView labelsView;
	}

	/**
	 * Shared loading placeholder. Collections.singletonList cannot grow, so loadDate tests
	 * identity against this list before it adds to mItems.
	 */
	private static final List<PlanifItem> EMPTY_ITEMS = Collections.singletonList(new EmptyPlanifItem());

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final Database mDb;
	private LocalDate mDate;

	// FIXME Check if we can remove this double UI / loaded stuff
	private SparseArray<Prestation> mLoadedPrestations = new SparseArray<Prestation>();
	/**
	 * Parsed colour per prestation id, filled by findColor.
	 */
	private SparseArray<Integer> mColorMap = new SparseArray<Integer>(); // cache

	// Loaded data
	private List<PlanifItem> mItems = EMPTY_ITEMS;

	/**
	 * The load still running, if any. A new loadDate cancels it, and onPostExecute clears it.
	 */
	private LoadDateTask mLoadDateTask;

	/**
	 * Null until the first load finishes. It is set in the same step as mItems, so type 2 rows
	 * always read the configuration from their own load.
	 */
	private OsimobileConf mOsimobileConf;

	private MvtTerminal mLastActiveMvtTerminal;

	public PlanifListAdapter(Context context, Database db) {
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDb = db;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public PlanifItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// 0 is the loading placeholder, 1 is a task, 2 is a movement without a task.
		// getViewTypeCount must stay at 3 to match.
		PlanifItem item = getItem(position);
		if (item instanceof EmptyPlanifItem)
			return 0;
		return item.tacheId != null ? 1 : 2;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;

		switch (getItemViewType(position)) {
		case 0: // empty item
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.lib_simple_loading_row, parent, false);
			}
			ret = convertView;
			break;
		case 1:
			PlanifItem item = getItem(position);

			ViewHolder holder;

			// ListView hands back only views of the same view type, so a recycled view here always
			// carries a task-row holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.planif_row_tache_labels,
						parent, false);
				holder = new ViewHolder();

				holder.layout = (RelativeLayout) convertView
						.findViewById(R.id.planif_row_layout);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.planif_icon);
				holder.heuresField = (TextView) convertView
						.findViewById(R.id.planif_heures);
				holder.textField = (TextView) convertView
						.findViewById(R.id.planif_text);
				holder.iconAnniv = (ImageView) convertView
						.findViewById(R.id.icon_anniv);
				holder.labelsView = (LabelsView) convertView
						.findViewById(R.id.labels_view);
				holder.labelsView.setMinimumHeight(40);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// all is not visible by default
			holder.iconView.setVisibility(View.GONE);
			holder.iconAnniv.setVisibility(View.GONE);
			// INVISIBLE rather than GONE keeps the labels area's space, so the row height stays
			// stable.
			holder.labelsView.setVisibility(View.INVISIBLE);

			// Remplir selon l'item

			if (item.tacheId != null) {
				if (Tache.TYPE_OSIRIS == item.tache.getTypePlanif()) {
					holder.layout.setBackgroundColor(findColor(item.tache
							.getInterventionId()));

					if (item.mvtTerminal != null) {

						// Actual start, then the planned range. For example, a movement at 08:05
						// on an 08:00 to 09:00 task shows "08:05 [08:00 - 09:00]".
						holder.heuresField.setText(item.dateDebut
								.toString("HH:mm")
								+ " ["
								+ item.tache.getDateDebut().toString("HH:mm")
								+ " - "
								+ item.tache.getDateFin().toString("HH:mm")
								+ "]");
					} else {
						// "T " marks a description, and " +" marks extra employees. For example,
						// "T 08:00 - 09:00 +".
						holder.heuresField
								.setText((StringUtils
										.hasText(item.tache.getDescription()) ? "T "
										: "")
										+ item.tache.getDateDebut().toString(
												"HH:mm")
										+ " - "
										+ item.tache.getDateFin().toString(
												"HH:mm")
										+ (item.tache.getNbEmpPlus() > 0 ? " +"
												: ""));
					}

					holder.textField.setText("");
					if (item.patients != null && item.patients.length > 0) {
						// Only the first patient is shown on a task row.
						Patient pat = item.patients[0];
						holder.textField.setText(pat.getNom() + " "
								+ pat.getPrenom() + " [" + pat.getNoPatient()
								+ "]");

						// Gérer l'affichage des anniversaires de patients
						if (pat.getDateNaissance() != null
								&& item.tache.getDateDebut().getDayOfMonth() == pat
										.getDateNaissance().getDayOfMonth()
								&& item.tache.getDateDebut()
										.getMonthOfYear() == pat
										.getDateNaissance().getMonthOfYear()) {
							holder.iconAnniv
									.setImageResource(R.drawable.candle);
							holder.iconAnniv.setVisibility(View.VISIBLE);
						}
					}
					// Status 0 shows a running clock. With no movement, a start time already
					// passed shows a warning. Otherwise the icon stays hidden from the reset
					// above.
					if (item.mvtTerminal != null
							&& item.mvtTerminal.getStatus() == 0) {
						holder.iconView.setImageResource(R.drawable.clock_run);
						holder.iconView.setVisibility(View.VISIBLE);
					} else if (item.mvtTerminal == null
							&& DateTime.now().isAfter(item.tache.getDateDebut())) {
						holder.iconView.setImageResource(R.drawable.warning);
						holder.iconView.setVisibility(View.VISIBLE);
					}
				} else {
					if (item.tache.getColorHexa() != null) {
						try {
							holder.layout.setBackgroundColor(Color
									.parseColor(item.tache.getColorHexa()));
						} catch (Exception e) {
							Log.e("osimobile", "Color= "
									+ item.tache.getColorHexa());
							holder.layout.setBackgroundColor(Color.WHITE);
						}
					} else
						holder.layout.setBackgroundColor(Color.WHITE);

					holder.heuresField.setText((StringUtils
							.hasText(item.tache.getDescription()) ? "T " : "")
							+ item.tache.getDateDebut().toString("HH:mm")
							+ " - "
							+ item.tache.getDateFin().toString("HH:mm")
							+ (item.tache.getNbEmpPlus() > 0 ? " +" : ""));

					holder.textField.setText(item.tache.getLibelle());

					// Les tache générales ont un background blanc lorsqu'elles
					// ne sont pas actives, mais il faut
					// un layout avec un certaine hauteur pour ne pas casser les
					// images des labels
					holder.iconView.setVisibility(View.INVISIBLE);
				}

				// Labels are computed for the first patient, or with null when there are none.
				ArrayList<Bitmap> images = LabelUtils.getImages(mContext, mDb,
						item.patients == null || item.patients.length < 1 ? null
								: item.patients[0], item.tache);

				if (!images.isEmpty()) {
					holder.labelsView.setImages(images);
					holder.labelsView.setVisibility(View.VISIBLE);
				}
			}
			ret = convertView;
			break;
		case 2:
			final PlanifItem itemPl = getItem(position);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.planif_row_mvt,
						parent, false);
				holder = new ViewHolder();

				holder.layout = (RelativeLayout) convertView
						.findViewById(R.id.planif_row_layout);

				holder.defaultBackground = holder.layout.getBackground();

				holder.iconView = (ImageView) convertView
						.findViewById(R.id.planif_icon);
				holder.heuresField = (TextView) convertView
						.findViewById(R.id.planif_heures);
				holder.textField = (TextView) convertView
						.findViewById(R.id.planif_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Remplir selon l'item
			Prestation p = this.getPrestation(itemPl.mvtTerminal.getIdProduit());
			String ref2 = p != null ? p.getRef2() : "";

			// Afficher si c'est le dernier mvt terminal actif
			if (mLastActiveMvtTerminal != null
					&& itemPl.mvtTerminal.getClientId() == mLastActiveMvtTerminal.getClientId()) {
				// Afficher une petite horloge bleue uniquement si ce n'est pas
				// le mvt terminal "Fin d'activité"
				if (!itemPl.mvtTerminal.getIdProduit().equals(mOsimobileConf.getPrestFinActId())) {
					// La prestation Déplacement a une icône différente
					if (itemPl.mvtTerminal.getIdProduit().equals(mOsimobileConf.getPrestDeplId())) {
						holder.iconView
							.setImageResource(R.drawable.car_compact_blue);
					} else {
						holder.iconView.setImageResource(R.drawable.clock_run);
					}
					holder.iconView.setVisibility(View.VISIBLE);

				} else {
					holder.iconView.setVisibility(View.GONE);
				}
			} else {
				holder.iconView.setVisibility(View.GONE);
			}

			// The time appears only when the prestation affects the previous movement's duration;
			// otherwise the field is hidden.
			if (p != null && p.isInfluenceDureeMvtPrec()) {
				holder.heuresField
						.setText(itemPl.mvtTerminal.getDatePrestation()
								.toString("HH:mm"));
				holder.heuresField.setVisibility(View.VISIBLE);
			} else {
				holder.heuresField.setVisibility(View.GONE);
			}

			if (itemPl.mvtTerminal.isSaisieDifferee()) {
				holder.heuresField
						.append(" * "
								+ mContext.getResources().getString(
										R.string.Differe));
			} else if (itemPl.mvtTerminal.isSaisieDirecte()) {
				holder.heuresField
						.append(" ! "
								+ mContext.getResources().getString(
										R.string.Directe));
			}

			// Notes & Patient name
			if (itemPl.patients != null) {

				StringBuilder text = new StringBuilder();
				for (Patient pat : itemPl.patients) {
					text.append(pat.getNom()).append(" ")
							.append(pat.getPrenom()).append(" [")
							.append(pat.getNoPatient()).append("]").append("\n");
				}

				text.append(ref2).append(
						itemPl.mvtTerminal.toStringHistoRub());

				holder.textField.setText(text.toString());
			} else if (itemPl.mvtTerminal.getDateNaissancePat() != null) {
				String date = itemPl.mvtTerminal.getDateNaissancePat()
						.toString("dd.MM.yyyy");
				String name = mContext.getResources().getString(R.string.Pat);

				holder.textField.setText(name + ": " + date + "\n" + ref2
						+ itemPl.mvtTerminal.toStringHistoRub());

			} else {
				holder.textField.setText(ref2
						+ itemPl.mvtTerminal.toStringHistoRub());
			}

			// Both branches set the background, because a recycled view may still hold the
			// end-of-activity colour.
			if (itemPl.mvtTerminal.getIdProduit().equals(
					mOsimobileConf.getPrestFinActId())) {
				holder.layout
						.setBackgroundColor(C.COLOR_FIN_ACTIVITE);
			} else {
				holder.layout
						.setBackgroundDrawable(holder.defaultBackground);
			}

			// Italique si le status = 9
			if (itemPl.mvtTerminal.getStatus() == 9) {
				holder.heuresField.setTypeface(Typeface
						.defaultFromStyle(Typeface.ITALIC));

				holder.textField.setTypeface(Typeface
						.defaultFromStyle(Typeface.ITALIC));
			} else {
				holder.heuresField.setTypeface(Typeface
						.defaultFromStyle(Typeface.NORMAL));

				holder.textField.setTypeface(Typeface
						.defaultFromStyle(Typeface.NORMAL));
			}

			ret = convertView;
			break;
		default:
			throw new IllegalArgumentException("View type non géré");
		}

		return ret;
	}

	public LocalDate getDate() {
		return mDate;
	}

	public void loadDate(LocalDate date) {
		loadDate(date, false);
	}

	/**
	 * When keepExistingData is true, the current rows stay on screen until the new load publishes.
	 */
	public void loadDate(LocalDate date, boolean keepExistingData) {
		// Display empty data if date differs
		if (!keepExistingData && mItems != EMPTY_ITEMS) {
			// mDate is non-null here, because mItems only stops being EMPTY_ITEMS after a load
			// that set it. The list here is the mutable ArrayList from doInBackground, so a
			// placeholder can be inserted at the front.
			if (mDate.equals(date)) {
				// The date is the same so simply add the one element to force
				// refresh of ListView empty case
				mItems.add(0, new EmptyPlanifItem());
			} else {
				// Otherwise use EMPTY_ITEMS singleton to avoid allocations
				mItems = EMPTY_ITEMS;
			}
		}
		mDate = date;
		notifyDataSetChanged();

		// cancel(false) does not interrupt the thread, but doInBackground polls isCancelled, and a
		// cancelled AsyncTask skips onPostExecute. A stale load therefore never replaces newer
		// results.
		if (mLoadDateTask != null) {
			mLoadDateTask.cancel(false);
			mLoadDateTask = null;
		}

		// Start back data loading
		mLoadDateTask = new LoadDateTask();
		mLoadDateTask.execute();
	}

	/**
	 * Also serves as the comparator for sorting the items it builds.
	 */
	private final class LoadDateTask extends
			AsyncTask<Void, Void, ArrayList<PlanifItem>> implements
			Comparator<PlanifItem> {

		private OsimobileConf mConf;
		private MvtTerminal mLastActive;

		/**
		 * Runs off the UI thread. It loads the conf and the last active mvt terminal, which
		 * onPostExecute publishes together with the items, because getView reads them for type 2
		 * rows.
		 */
		@Override
		protected ArrayList<PlanifItem> doInBackground(Void... nothing) {
			// Check is cancelled and fail
			if (isCancelled())
				return null;

			// Kept in the task's own fields until onPostExecute, so the adapter's fields only
			// change on the UI thread.
			mConf = mDb.getOsimobileConf();
			mLastActive = mDb.getLastActiveMvtTerminal();

			if (isCancelled())
				return null;

			ArrayList<PlanifItem> mvtsHistoItems = new ArrayList<PlanifItem>();

			// Recup des taches
			HashMap<Integer, Tache> taches = mDb.getTachesFor(mDate);
			List<MvtTerminal> mvts = CollectionUtils.newArrayList(mDb
					.getMvtTerminalsFor(mDate));
			// Check is cancelled and fail
			if (isCancelled())
				return null;

			// Each task becomes one type 1 item. For Osiris tasks it also receives its patients
			// and its movements.
			for (Map.Entry<Integer, Tache> tache : taches.entrySet()) {

				// item de planif.
				PlanifItem item = new PlanifItem();

				item.tacheId = tache.getKey();

				int[] roleIds = null;
				item.tache = tache.getValue();

				item.dateDebut = item.tache.getDateDebut();

				// Check is cancelled and fail
				if (isCancelled())
					return null;

				roleIds = mDb.getRoleIds(item.tacheId);

				// Gérer la couleur lorsque c'est un mvt terminal

				if (Tache.TYPE_OSIRIS == item.tache.getTypePlanif()) {
					// Look for roles

					if (roleIds != null) {
						item.patients = mDb.getPatientsFromRoleIds(roleIds);
					}

					// The return value is unused. The call fills the colour cache in the
					// background so getView later reads it from memory.
					findColor(item.tache.getInterventionId());

					boolean hasMvtInvolved = false;

					for (Iterator<MvtTerminal> mvtIter = mvts.iterator(); mvtIter
							.hasNext();) {
						MvtTerminal mvtTerminal = mvtIter.next();

						// Every movement tied to this task's server id is removed from mvts, so it
						// does not also appear as its own row. Only one whose product equals the
						// intervention becomes the item's movement, and with several such matches
						// the last one wins.
						if (mvtTerminal.getIdTache() != null
								&& mvtTerminal.getIdTache().equals(
										item.tache.getServerId())) {
							hasMvtInvolved = true;
							if (mvtTerminal.getIdProduit() != null
									&& mvtTerminal.getIdProduit().equals(
											item.tache.getInterventionId())) {
								item.dateDebut = mvtTerminal
										.getDatePrestation();
								item.mvtTerminal = mvtTerminal;
							}
							// Remove mvt from main list since supercedded
							mvtIter.remove();
						}
					}

					// Display when there is no main mvt terminal
					if (item.mvtTerminal == null && hasMvtInvolved) {
						MvtTerminal[] mvts2 = mDb.getMvtTerminalsForTacheId(item.tache
								.getServerId());
						if (mvts2.length > 0) {
							item.dateDebut = mvts2[0]
									.getDatePrestation();
							item.mvtTerminal = mvts2[0];
						}
					}
				}

				item.tache.setLabelIds(mDb.getLabelsTacheLiensIds(item.tacheId));

				mvtsHistoItems.add(item);
			}

			// Check is cancelled and fail
			if (isCancelled())
				return null;

			// Movements left after task matching become type 2 items. They have no tacheId, and
			// their patient comes from the role id.
			for (MvtTerminal mvt : mvts) {
				PlanifItem item = new PlanifItem();

				item.dateDebut = mvt.getDatePrestation();
				item.mvtTerminal = mvt;

				if (mvt.getIdRolePat() != null) {
					item.patients = mDb.getPatientsFromRoleIds(new int[] { mvt
							.getIdRolePat() });
				}

				mvtsHistoItems.add(item);
			}

			// Check is cancelled and fail
			if (isCancelled())
				return null;

			// Tri par date début croissante => ressources intensive selon nb d'items
			Collections.sort(mvtsHistoItems, this);

			// Check is cancelled and fail
			if (isCancelled())
				return null;

			return mvtsHistoItems;
		}

		@Override
		protected void onPostExecute(ArrayList<PlanifItem> items) {
			// Runs on the UI thread, so the configuration, last active movement and items change
			// together before the refresh.
			mOsimobileConf = mConf;
			mLastActiveMvtTerminal = mLastActive;
			mItems = items;
			mLoadDateTask = null;
			notifyDataSetChanged();
		}

		@Override
		public int compare(PlanifItem lhs, PlanifItem rhs) {
			// Orders items by dateDebut, earliest first.
			return lhs.dateDebut.compareTo(rhs.dateDebut);
		}
	}

	/**
	 * Caches database lookups by id. A prestation that is not found is stored as null, which
	 * SparseArray.get reports the same as absent, so that id is queried again on each call.
	 */
	private synchronized Prestation getPrestation(int idPrestation) {
		Prestation prestation = mLoadedPrestations.get(idPrestation);

		if (prestation == null) {
			prestation = mDb.getPrestation(idPrestation);
			mLoadedPrestations.put(idPrestation, prestation);
		}
		return prestation;
	}

	/**
	 * Id 0 and unknown prestations give white, and those results are not cached. A known
	 * prestation's colour is parsed once, with white when it has no hex value, then served from
	 * mColorMap.
	 */
	protected synchronized int findColor(int idPrestation) {
		Prestation prestation;
		if (idPrestation == 0)
			return Color.WHITE;

		prestation = getPrestation(idPrestation);
		if (prestation == null)
			return Color.WHITE;

		if (mColorMap.get(idPrestation) == null)
			mColorMap.put(idPrestation,
					(prestation.getColorHexa() != null ? Color
							.parseColor(prestation.getColorHexa())
							: Color.WHITE));

		return mColorMap.get(idPrestation);
	}

}
