/*
 * Shows the detail lines of one planned task as a list the user can tick and edit, and keeps their
 * movements in the local database. When the activity is created, the fragment loads the task, its
 * patients, its prestation and its stored movements. It then hands them to PlanifDetSaisieAdapter,
 * whose buildItems turns them into PlanifDetSaisieItem rows, creating and inserting any movement
 * still missing. The fragment and adapter share the same movement list and Database, so rows added
 * during building are seen later by statusOf and by clicks. A click opens SaisieActivity, and its
 * result reloads the clicked row; a long press opens a prestation detail screen.
 */
package ch.idinfo.android.osi.activity;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.util.CollectionUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.osi.donneesbase.PrestationDetActivity;
import ch.idinfo.rest.patient.Patient;
import ch.idinfo.rest.planif.Tache;
import ch.idinfo.rest.presence.Fonction;
import ch.idinfo.rest.presence.Rubrique;
import ch.idinfo.rest.produit.CodeCumul;
import ch.idinfo.rest.produit.MvtTerminal;
import ch.idinfo.rest.produit.Prestation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.util.StringUtils;

public class PlanifDetSaisieFragment extends ListFragment {

	/**
	 * Row whose edit screen was opened last; onActivityResult refreshes this row, so it must be
	 * set before startActivityForResult.
	 */
	private PlanifDetSaisieItem mLastClickedDet;
	private Database mDb;
	/**
	 * Prestation that drives the main row; it stays null for tasks that are not of type OSIRIS,
	 * and then buildItems adds no main row.
	 */
	private Prestation mPrestMvt;
	/**
	 * Row under the long press, kept from onCreateContextMenu until onContextItemSelected, which
	 * clears it.
	 */
	private PlanifDetSaisieItem mItemForContextMenu;

	/**
	 * Passed to the adapter, which writes it as the deferred-entry flag on each movement it
	 * inserts.
	 */
	private boolean mDiffere;
	private DateTime mDatePrestation;
	private Tache mTache;
	/**
	 * Mutable list shared with the adapter: buildItems appends each movement it inserts to it.
	 */
	private ArrayList<MvtTerminal> mMvtTerminaux;
	private Patient[] mPatients;
	
	public PlanifDetSaisieFragment() {
		// Gives the fragment an empty arguments bundle by default, so the lookup in
		// onActivityCreated finds no date and reads 0 instead of failing.
		setArguments(new Bundle());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle extras = getActivity().getIntent().getExtras();
		
		Account acc = AuthUtils.getAccountSilently(getActivity().getApplicationContext());
		mDb = new Database(getActivity().getApplicationContext(), acc);

		// The launching intent must carry the task id extra; the task is loaded fully from the
		// local database.
		mTache = mDb.getTacheFull(extras.getInt("ch.idinfo.android.osi.TacheId"));
		
		mPatients = mDb.getPatientsFromRoleIds(mTache.getRoleIds());

		// A movement prestation id on the task overrides the task's intervention prestation;
		// without one, the intervention prestation is used.
		if (Tache.TYPE_OSIRIS == mTache.getTypePlanif()) {
			Prestation prestIni = mDb.getPrestation(mTache.getInterventionId());
			if (mTache.getPrestationMvtId() != null)
				mPrestMvt = mDb.getPrestation(mTache.getPrestationMvtId().longValue());
			else
				mPrestMvt = prestIni;
		}
		// Copied into a new list because buildItems appends to it.
		mMvtTerminaux = CollectionUtils.newArrayList(mDb.getMvtTerminalsForTacheId(mTache.getServerId()));

		Log.v("osimobile", "F mMvtTerminaux size="+(mMvtTerminaux==null?"null":mMvtTerminaux.size()));
		// Stored movements fix the date from the first one; otherwise the date argument is used,
		// and 0 (for example from the default empty bundle) falls back to now.
		if (mMvtTerminaux.isEmpty()) {
			if (getArguments()!=null) {
				long milliseconds = getArguments().getLong("ch.idinfo.android.osidatePrestation");
				mDatePrestation = (milliseconds > 0 ?  new DateTime(milliseconds) : DateTime.now());
			}else {
				mDatePrestation = DateTime.now();
				Log.e("osimobile", "onActivityCreated - mMvtTerminaux.isEmpty(): getArguments()==null");
			}
		} else {
			mDatePrestation = mMvtTerminaux.get(0).getDatePrestation();
		}

		// Only the first patient of the task is used; with no patient, null is passed and new
		// movements get a null patient role.
		final PlanifDetSaisieAdapter adapter = new PlanifDetSaisieAdapter(getActivity(), mDb, mDatePrestation,
				mDiffere, mTache, (mPatients.length>0 ? mPatients[0] : null), mPrestMvt, mMvtTerminaux);
		setListAdapter(adapter);

		// Long presses on rows go through onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(getListView());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("osimobile", "PlanifDetSaisieFragment.onActivityResult requestCode/resultCode ="+Integer.toString(requestCode)+"/"+Integer.toString(resultCode));
		// Request code 3 comes from an additional row and 2 from the main row; both refresh the
		// same way.
		switch (requestCode) {
		case 3:
		case 2:
			Log.d("osimobile", "INTENT_MAJ_PREST, INTENT_MAJ_MVT resultCode ="+Integer.toString(resultCode));
			if (resultCode == Activity.RESULT_OK) {
				Log.d("osimobile", "RESULT_OK (-1)");
				// Reloads the movement by its local id, because the edit screen may have changed
				// it, including its product, and then reloads the prestation from that product id.
				MvtTerminal mvt = mDb.getMvtTerminal(mLastClickedDet.mvtTerminal.getClientId());
				Prestation prest = mDb.getPrestation(mvt.getIdProduit().intValue());
				mLastClickedDet.setPrestation(prest);
				mLastClickedDet.setMouvement(mvt);
				((PlanifDetSaisieAdapter)getListAdapter()).notifyDataSetChanged();
			}
			break;

		}
	}

	@Override
	public void onDestroy() {
		mDb.close();
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		PlanifDetSaisieItem selectedDet = (PlanifDetSaisieItem)lv.getItemAtPosition(position);
		mLastClickedDet = selectedDet;

		// Non-main rows with a function open in add mode with request 3 and the main row opens in
		// main-update mode with request 2; a non-main row without a function does nothing on
		// click.
		if (selectedDet.fonction!=null && !selectedDet.main) {
			Intent intent = new Intent(getActivity(), SaisieActivity.class);
			intent.putExtra("ch.idinfo.android.osi.PlanifAddRai", true);
			intent.putExtra("ch.idinfo.android.osi.PatientRoleId", (mPatients.length>0 ? mPatients[0].getIdPatient() : -1));
			intent.putExtra("ch.idinfo.android.osi.PrestationId", mLastClickedDet.prestation.getId());
			intent.putExtra("ch.idinfo.android.osi.TacheId", mTache.getServerId());
			intent.putExtra("ch.idinfo.android.osi.TacheLocalId", mTache.getLocalId());
			// True when statusOf gives 0: either there are no movements, or the first movement
			// that is not unchecked still has status 0.
			intent.putExtra("ch.idinfo.android.osi.IsCurrentTache", 
					(PlanifDetSaisieAdapter.statusOf(mMvtTerminaux)==0 ? true : false));
			intent.putExtra("ch.idinfo.android.osi.DatePrestation", mDatePrestation.getMillis());
			intent.putExtra("ch.idinfo.android.osi.MvtDetId", mLastClickedDet.mvtTerminal.getClientId());
			
			startActivityForResult(intent, 3);
		}else if (selectedDet.main) {
			Intent intent = new Intent(getActivity(), SaisieActivity.class);
			intent.putExtra("ch.idinfo.android.osi.PlanifMajMain", true);
			intent.putExtra("ch.idinfo.android.osi.PatientRoleId", (mPatients.length>0 ? mPatients[0].getIdPatient() : -1));
			intent.putExtra("ch.idinfo.android.osi.PrestationId", mLastClickedDet.prestation.getId());
			intent.putExtra("ch.idinfo.android.osi.TacheId", mTache.getServerId());
			intent.putExtra("ch.idinfo.android.osi.TacheLocalId", mTache.getLocalId());
			intent.putExtra("ch.idinfo.android.osi.IsCurrentTache", 
					(PlanifDetSaisieAdapter.statusOf(mMvtTerminaux)==0 ? true : false));
			intent.putExtra("ch.idinfo.android.osi.DatePrestation", mDatePrestation.getMillis());
			intent.putExtra("ch.idinfo.android.osi.MvtDetId", mLastClickedDet.mvtTerminal.getClientId());
			
			startActivityForResult(intent, 2);
		}
	}

	/**
	 * Group and item ids of the single context menu entry, checked again in onContextItemSelected.
	 */
	private static final int MENU_ID = 1;
	private static final int MENU_ITEM_PRESTATION = 2;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v == getListView()) {
			menu.setHeaderTitle(R.string.Prestations);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			mItemForContextMenu = (PlanifDetSaisieItem)getListView().getItemAtPosition(info.position);
			
			// The entry is offered only for rows that have a prestation.
			if (mItemForContextMenu.prestation!=null) {
				menu.add(MENU_ID, MENU_ITEM_PRESTATION, 0, R.string.Prestation);
			}				
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == MENU_ID) {
			try {
				switch (item.getItemId()) {
				case MENU_ITEM_PRESTATION:
					{
						// For a prestation where isRaiHc is true, the task's own description,
						// duration, label and cumul code are passed along when the row has them;
						// any other prestation opens the generic detail screen with its id only.
						if (this.mItemForContextMenu.prestation.isRaiHc()) {
							Intent intent = new Intent(getActivity(), PrestationIniDetActivity.class);
							intent.putExtra("ch.idinfo.android.osi.PrestationId", mItemForContextMenu.prestation.getId());
							Tache.PrestationIni iniDesc = mItemForContextMenu.prestationIni;
							if (iniDesc!=null) {
								intent.putExtra("ch.idinfo.android.osi.Description", iniDesc.getDescription());
								intent.putExtra("ch.idinfo.android.osi.Duree", mItemForContextMenu.prestationIni.getDuree());
								intent.putExtra("ch.idinfo.android.osi.Libelle", mItemForContextMenu.prestationIni.getLibelle());
								intent.putExtra("ch.idinfo.android.osi.CodeCumulId", mItemForContextMenu.prestationIni.getCodeCumulId());
							}
							startActivity(intent);
						}else {
							Intent intent = new Intent(getActivity(), PrestationDetActivity.class);						
							intent.putExtra("ch.idinfo.android.osi.PrestationId", (long) (mItemForContextMenu==null ? mTache.getInterventionId() : mItemForContextMenu.prestation.getId()));
							startActivity(intent);
						}
					}
					return true;
				}
			} finally {
				// Clears the row in every case, even when the item id matched nothing, so a later
				// selection cannot reuse it.
				mItemForContextMenu = null;
			}
		}
		return false;
	}

	/**
	 * Resolves each rubrique id of the function with one database lookup, keeping their order; a
	 * null function gives null, not an empty list.
	 */
	private static ArrayList<Rubrique> getRubriques(Database db, Fonction fonction) {
		if (fonction == null)
			return null;

		ArrayList<Rubrique> rubriques = new ArrayList<Rubrique>();
		int[] rubriqueIds = fonction.getRubriqueIds();
		for (int rubriqueId : rubriqueIds) {
			rubriques.add(db.getRubrique(rubriqueId));
		}

		return rubriques;
	}

	// PlanifDetSaisieAdapter
	public static final class PlanifDetSaisieAdapter extends ArrayAdapter<PlanifDetSaisieItem> {
		private static final int rowLayoutId = R.layout.planif_det_saisie_row;
		final LayoutInflater inflater;
		/**
		 * Status given back to a movement when its box is ticked; it is computed after buildItems
		 * has run, so it also counts the movements just inserted.
		 */
		private final int mStatus;
		private Database mDb;

		public PlanifDetSaisieAdapter(Context context, Database db, DateTime datePrestation, boolean differe,
				Tache tache, Patient patient, 
				Prestation prestMvtOrigin, List<MvtTerminal> mvtTerminaux) {
			super(context, rowLayoutId, buildItems(db, datePrestation, differe, tache, patient, prestMvtOrigin, mvtTerminaux));

			this.mStatus = statusOf(mvtTerminaux);
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			this.mDb = db;
		}

		/**
		 * The task's status: that of its first movement that isn't unchecked (9), else 5
		 * (reactivated, as SaisieActivity stores it); 0 without movements.
		 */
		static int statusOf(List<MvtTerminal> mvtTerminaux) {
			// For example, statuses 9, 3, 0 give 3; 9, 9 give 5; an empty list gives 0.
			for (MvtTerminal mvt : mvtTerminaux) {
				if (mvt.getStatus() != 9) {
					return mvt.getStatus();
				}
			}
			return (!mvtTerminaux.isEmpty() ? 5 : 0);
		}

		private static List<PlanifDetSaisieItem> buildItems(Database db, DateTime datePrestation, boolean differe, Tache tache, Patient patient,
				Prestation prestMvtOrigin, List<MvtTerminal> mvtTerminaux) {

			ArrayList<PlanifDetSaisieItem> items = new ArrayList<PlanifDetSaisieItem>();
			Prestation prestIni = prestMvtOrigin;
			// A main row exists only when the origin prestation is a saisie prestation.
			if (prestIni!=null && prestIni.isSaisie()) {
				Prestation prestMain = null;
				Fonction fctMain = null; 
				boolean isMainMvt = false;
				MvtTerminal mainMvt = null;
				//check first if we have a mvt main
				if (!org.springframework.util.CollectionUtils.isEmpty(mvtTerminaux)) {
					for (MvtTerminal mvt : mvtTerminaux) {
						if (mvt.isMain()) {
							prestMain = db.getPrestation(mvt.getIdProduit().longValue()); 
							fctMain = db.getFonction(prestMain.getFctTpsReelId().intValue()) ;
							isMainMvt = true;
							mainMvt = mvt;
							break;
						}
					}
				}
				if (isMainMvt) {
					items.add(new PlanifDetSaisieItem(true, null, prestMain, fctMain, getRubriques(db, fctMain) , mainMvt));
				}else {					
					Fonction fctMvtOrigin = db.getFonction(prestIni.getFctTpsReelId().intValue());
					// Without a main movement, getOrCreateMvt looks for a movement of the origin
					// product or builds a new one flagged main.
					items.add(new PlanifDetSaisieItem(true, prestIni, fctMvtOrigin, getRubriques(db, fctMvtOrigin) , mvtTerminaux));
				}
			}
			
			// One row per initial prestation of the task. A function is looked up only for saisie
			// prestations, so the other rows get no function, no rubriques and no movement.
			if (Tache.TYPE_OSIRIS == tache.getTypePlanif()) {
				
				//add the PrestationIni items of the tache
				Tache.PrestationIni[] prestationsIni = tache.getPrestationInis();
				if (prestationsIni!=null && prestationsIni.length>0) {
					for (int i = 0; i < prestationsIni.length; i++) {
						Prestation prest = db.getPrestation(prestationsIni[i].getPrestationId());
						Fonction fonction = null;
						if (prest.isSaisie())
							fonction = db.getFonction(prest.getFctTpsReelId().intValue());
						items.add(new PlanifDetSaisieItem(false,prestationsIni[i], prest, fonction, getRubriques(db, fonction) , mvtTerminaux));
					}
				}
			}
			
			// Every stored movement that no row holds yet gets its own extra row; rows are matched
			// by local id.
			for (MvtTerminal mvt : mvtTerminaux) {
				boolean found = false;
				for (PlanifDetSaisieItem item : items) {
					if (item.mvtTerminal!=null && mvt.getClientId() == item.mvtTerminal.getClientId()) {
						found=true;
						break;
					}
				}
				if (!found) {
					Prestation prest = db.getPrestation(mvt.getIdProduit().intValue());
					Fonction fonction = null;
					if (prest.isSaisie())
						fonction = db.getFonction(prest.getFctTpsReelId().intValue());
					items.add(new PlanifDetSaisieItem(false, null, prest, fonction
							, PlanifDetSaisieFragment.getRubriques(db, fonction), mvt));
				}
			}
			
			boolean changed = false;
			
			// store the mvts not yet inserted
			for (PlanifDetSaisieItem pItem : items) {
				// A local id of 0 or less marks a movement that has not been inserted yet. It is
				// stamped with the task's date, deferred flag, ids and patient role, inserted,
				// given the new id and appended to the shared list.
				if (pItem.mvtTerminal!=null && pItem.mvtTerminal.getClientId() <= 0) {
					pItem.mvtTerminal.setDatePrestation(datePrestation);
					pItem.mvtTerminal.setSaisieDifferee(differe);
					pItem.mvtTerminal.setIdTache(tache.getServerId());
					pItem.mvtTerminal.setIdLocalTache(tache.getLocalId());
					pItem.mvtTerminal.setIdRolePat(patient != null ? patient.getIdPatient() : null);
					pItem.mvtTerminal.setDbElementId(tache.getDbElementId());
					long newLocalId = db.insertMvtTerminal(pItem.mvtTerminal);
					pItem.mvtTerminal.setClientId(newLocalId);
					mvtTerminaux.add(pItem.mvtTerminal);
					changed = true;
				}
			}
			
			// The previous statuses are updated once for the task, only when at least one movement
			// was inserted.
			if (changed)
				db.updatePreviousMvtTerminalsStatuses(
						tache.getServerId(), true);			
			
			return items;
		}

		/**
		 * Caches the three child views of a row in its tag, so recycled rows skip findViewById.
		 */
		static class ViewHolder {
			protected TextView prestationView;
			protected TextView saisieView;
			protected CheckBox saisieCheck;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				row = inflater.inflate(rowLayoutId, null);
				
				ViewHolder viewHolder =	new ViewHolder();
				
				viewHolder.prestationView = (TextView) row.findViewById(R.id.prestationView);
				viewHolder.saisieView = (TextView) row.findViewById(R.id.saisieView);
				viewHolder.saisieCheck = (CheckBox) row.findViewById(R.id.saisieCheck);
				
				row.setTag(viewHolder);
				
			}
			// The holder comes from the tag, whether the row was just inflated or recycled.
			final ViewHolder viewHolder = (ViewHolder) row.getTag();
			final PlanifDetSaisieItem det = getItem(position);
			
			StringBuilder sbSaisie = new StringBuilder();
			
			// The title is ref1 followed by the task's own label when it has text, otherwise ref2.
			viewHolder.prestationView.setText(det.prestation.getRef1()+" "+
					(det.prestationIni!=null && StringUtils.hasText(det.prestationIni.getLibelle()) ? det.prestationIni.getLibelle() : det.prestation.getRef2()));

			// Clears any text left from the recycled row before the branch below decides what to
			// show.
			viewHolder.saisieView.setText(sbSaisie.toString());
			// Values and the check box appear only for non-main rows with a function; such rows
			// always have a rubrique list, because getRubriques returns one for any non-null
			// function.
			if (!det.main && det.fonction !=null) {
				for (Rubrique rub : det.rubriques) {
					// saisie NF1 ne s'affiche pas, c'est tjs 1.
					if (!"NF1".equals(rub.getCodeTerminal())) {
						// The values of each rubrique code are appended in rubrique order with no
						// separator; only NBK adds a unit suffix.
						if ("DUR".equals((rub.getCodeTerminal()))) {
							if (det.mvtTerminal.getDuree()!=null)
								sbSaisie.append(det.mvtTerminal.getDuree().toString());
						}else if ("CUM".equals(rub.getCodeTerminal())) {
							if (det.mvtTerminal.getCodeCumulId()!=null && det.mvtTerminal.getCodeCumulId().intValue()>0) {
								CodeCumul cumul = mDb.getCodeCumul(det.mvtTerminal.getCodeCumulId());
								if (cumul!=null)
									sbSaisie.append(cumul.getAbrege());
							}
						}else if ("NBK".equals(rub.getCodeTerminal())) {
							sbSaisie.append(det.mvtTerminal.getNombre());
							sbSaisie.append(" km");
						}else if ("NB2".equals(rub.getCodeTerminal())) {
							sbSaisie.append(det.mvtTerminal.getNombre().toString());
						}else if ("NBR".equals(rub.getCodeTerminal())) {
							sbSaisie.append(det.mvtTerminal.getNombre().intValue());
						}else if ("MON".equals(rub.getCodeTerminal())) {
							sbSaisie.append(det.mvtTerminal.getMontant());
						}
					}
				}
				
				viewHolder.saisieView.setText(sbSaisie.toString());
				viewHolder.saisieView.setVisibility(View.VISIBLE);
				viewHolder.saisieCheck.setVisibility(View.VISIBLE);
				// The old listener is removed first, so that setChecked on a recycled row does not
				// write the status of another movement to the database.
				viewHolder.saisieCheck.setOnCheckedChangeListener(null);
				// Ticked unless the movement has status 9.
				viewHolder.saisieCheck.setChecked(det.mvtTerminal.getStatus()!=9);
				
				viewHolder.saisieCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Ticking gives back the task status mStatus and unticking stores 9, both
						// in memory and in the database.
						det.mvtTerminal.setStatus((isChecked ? mStatus : 9));
						mDb.updateMvtTerminalStatus(det.mvtTerminal.getClientId(), (isChecked ? mStatus : 9));						
					}
				});
			}else {
				// Main rows and rows without a function show only their title.
				viewHolder.saisieView.setVisibility(View.GONE);
				viewHolder.saisieCheck.setVisibility(View.GONE);	
			}

			return row;
		}
	}


	//PlanifDetSaisieItem
	public static final class PlanifDetSaisieItem {
		/**
		 * Replaced by onActivityResult after an edit, together with mvtTerminal.
		 */
		Prestation prestation;
		final Fonction fonction;
		final ArrayList<Rubrique> rubriques;
		MvtTerminal mvtTerminal;
		final boolean main;
		/**
		 * Null for the main row and for rows built from extra movements.
		 */
		final Tache.PrestationIni prestationIni;

		/**
		 * Used for the main row, which has no initial prestation; the movement is found or created
		 * by getOrCreateMvt.
		 */
		PlanifDetSaisieItem(boolean main, Prestation prestation, Fonction fonction,
				ArrayList<Rubrique> rubriques, List<MvtTerminal> mvtTerminaux) {
			this(main, null,prestation,fonction,rubriques,mvtTerminaux);
		}
		
		PlanifDetSaisieItem(boolean main, Tache.PrestationIni prestationIni, Prestation prestation, Fonction fonction,
				ArrayList<Rubrique> rubriques, List<MvtTerminal> mvtTerminaux) {
			// Resolves the movement from the list by product before delegating.
			this(main, prestationIni,prestation,fonction,rubriques,getOrCreateMvt(main,prestationIni,prestation,fonction,rubriques,mvtTerminaux));
		}
		
		PlanifDetSaisieItem(boolean main, Tache.PrestationIni prestationIni, Prestation prestation, Fonction fonction,
				ArrayList<Rubrique> rubriques, MvtTerminal mvtTerminal) {
			this.main = main;
			this.prestationIni = prestationIni;
			this.prestation = prestation;
			this.fonction = fonction;
			this.rubriques = rubriques;
			this.mvtTerminal = mvtTerminal;
		}

		public void setPrestation(Prestation prest) {
			this.prestation = prest;			
		}
		public void setMouvement(MvtTerminal mvt) {
			this.mvtTerminal = mvt;			
		}

		/**
		 * Returns null for a missing or non-saisie prestation. Otherwise it returns the first
		 * movement in the list with the same product id, so two rows of a product that already has
		 * a movement share it. If none matches, it builds a new movement with status 0. That
		 * movement is not inserted here; buildItems inserts it.
		 */
		private static MvtTerminal getOrCreateMvt(boolean main, Tache.PrestationIni prestationIni, Prestation prestation, Fonction fonction, ArrayList<Rubrique> rubriques, List<MvtTerminal> mvts) {
			
			MvtTerminal mvt = null;
			
			if (prestation!=null && prestation.isSaisie()) {
				
				for (MvtTerminal mvtTmp : mvts) {
					if (mvtTmp.getIdProduit().intValue() == prestation.getId()) {
						mvt = mvtTmp;
						break;
					}
				}
				if (mvt==null) 
				{
					mvt = new MvtTerminal();
					mvt.setStatus(0);
					mvt.setIdProduit(prestation.getId());
					// Non-main rows take the task's label as remark and their defaults from the
					// rubriques; the main row is only flagged main.
					if (!main && StringUtils.hasText(prestationIni.getLibelle()))
						mvt.setRemarque(prestationIni.getLibelle());
					if (main)
						mvt.setMain(true);
					if (fonction!=null && !main) {
						for (Rubrique rubrique : rubriques) {
							// NF1 sets the count to 1, DUR and CUM copy the task's duration and
							// cumul code, count codes and MON start at 0; when several count codes
							// appear, the last one sets the count.
							if ("NF1".equals(rubrique.getCodeTerminal()))
								//TODO prendre en compte le nombre par defaut et non en dur 1.
								mvt.setNombre(1d);
							else if ("DUR".equals((rubrique.getCodeTerminal()))) {
								mvt.setDuree(prestationIni.getDuree());
							}else if ("CUM".equals(rubrique.getCodeTerminal()))
								mvt.setCodeCumulId(prestationIni.getCodeCumulId());
							else if ("NBK".equals(rubrique.getCodeTerminal())) {
								mvt.setNombre(0d);
							}else if ("NB2".equals(rubrique.getCodeTerminal())) {
								mvt.setNombre(0d);
							}else if ("NBR".equals(rubrique.getCodeTerminal())) {
								mvt.setNombre(0d);
							}else if ("MON".equals(rubrique.getCodeTerminal())) {
								mvt.setMontant(0d);
							}
						}
					}
				}
				
			}
			
			return mvt;
		}
	}	

}
