/*
 * Shows one work order by id. On each resume it reads the order's status, number and start time
 * from the content provider, shows a colored start label, and offers options-menu actions that
 * depend on the status. On a phone layout the info, products and tasks panes sit in a swipeable
 * pager; otherwise they are placed in three fixed containers. Starting writes status 5 and a start
 * time directly. Stopping and terminating go through the dialogs in OrdreDetailFragmentDialog,
 * which report back through onStatusChanged, and creating a bon copies the order's products and
 * tasks into a new bon and opens it.
 */
package ch.idinfo.android.work.ordre;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.work.C;
import ch.idinfo.android.work.Notifs;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.bon.BonDetailActivity;
import ch.idinfo.android.work.provider.WorkContract;

import org.joda.time.DateTime;

public class OrdreDetailFragment extends Fragment implements OrdreDetailFragmentDialog.Callbacks {
	private int mOrdreId;
	private Uri mOrdreUri;
	/**
	 * Holds 0 until the first load finishes, which keeps the menu empty; this code and its dialogs
	 * write 1, 4, 5 and 6 into it.
	 */
	private int mStatus;
	private String mNumero;
	private TextView mDemarrage;
	/**
	 * The load started by onResume, kept so onPause can cancel it.
	 */
	private AsyncTask<Void, Void, Object[]> mTask;

	/**
	 * The id goes through the arguments bundle, so onCreate can read it back when the system
	 * recreates the fragment.
	 */
	public static OrdreDetailFragment newInstance(int ordreId) {
		OrdreDetailFragment f = new OrdreDetailFragment();

		Bundle args = new Bundle(1);
		args.putInt("ordreId", ordreId);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mOrdreId = getArguments().getInt("ordreId");
		// Row URI of the order; every read and write here targets it, except the query for the
		// active order in start().
		mOrdreUri = ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, mOrdreId);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// No actions for statuses below 3 or above 5, which includes the 0 held before the first
		// load; onPostExecute invalidates the menu so it is rebuilt once the real status is known.
		if (mStatus < 3
				|| mStatus > 5) {
			return;
		}

		// Status 5 is what start() writes, so a started order gets the active menu, while 3 and 4
		// get the plain one.
		if (mStatus == 5) {
			inflater.inflate(R.menu.menu_ordre_actif, menu);
		} else {
			inflater.inflate(R.menu.menu_ordre, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_ordre_detail, container,
				false);

		mDemarrage = (TextView) v.findViewById(R.id.demarrage);

		// Only the phone layout holds this pager, so a null here selects the layout with three
		// fixed containers.
		final ViewPager pager = (ViewPager) v.findViewById(R.id.pager2);
		if (pager != null) {
			pager.setAdapter(new OrdreDetailPhonePagerAdapter());
		} else {
			// After recreation the child fragment manager restores the three panes itself, so they
			// are only added on first creation.
			if (savedInstanceState == null) {
				getChildFragmentManager()
						.beginTransaction()
						.replace(
								R.id.general_container,
								InfosOfOrdreFragment.newInstance(mOrdreId))
						.replace(R.id.produits_container,
								ProduitsOfOrdreFragment.newInstance(mOrdreId))
						.replace(R.id.taches_container,
								TachesOfOrdreFragment.newInstance(mOrdreId))
						.commit();
			}
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The row is read off the main thread. Status and numero are stored in fields there, and
		// only the start time is passed on to onPostExecute. A missing row throws. The resolver is
		// taken here: the fragment may have left its activity when the task runs, and onPause
		// cancels the task so that onPostExecute never runs on a detached fragment.
		final ContentResolver cr = getActivity().getContentResolver();
		mTask = new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... params) {
				final Cursor c = cr
						.query(mOrdreUri,
								new String[] { "status",
										"numero",
										"date_demarrage" }, null,
								null, null);
				try {
					if (!c.moveToFirst()) {
						throw new IllegalStateException("Cannot find "
								+ mOrdreUri);
					}

					mStatus = c.getInt(0);
					mNumero = c.getString(1);

					return new Object[] { c.getLong(2) };
				} finally {
					c.close();
				}
			}

			@Override
			protected void onPostExecute(Object[] result) {
				// result[0] is the start time in millis; setDemarrage shows no hour when it is 0.
				setDemarrage((Long) result[0]);
				// The status just read decides which menu applies, so the menu is rebuilt.
				getActivity().supportInvalidateOptionsMenu();
			}
		}.execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume starts the load again.
		mTask.cancel(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled action returns true; stop and terminate only open a confirmation, and the
		// status change arrives later through onStatusChanged.
		final int itemId = item.getItemId();
		if (itemId == R.id.start) {
			start();
			return true;
		} else if (itemId == R.id.new_bon) {
			newBon();
			return true;
		} else if (itemId == R.id.stop) {
			OrdreDetailFragmentDialog.newStopDialog(mOrdreUri, mNumero).show(
					getChildFragmentManager(), null);
			return true;
		} else if (itemId == R.id.terminate) {
			OrdreDetailFragmentDialog.newTerminateDialog(mOrdreUri, mNumero)
					.show(getChildFragmentManager(), null);
			return true;
		}

		return false;
	}

	private void start() {
		// Un seul ordre peut être actif à la fois
		final Cursor c = getActivity()
				.getContentResolver()
				.query(Uri.withAppendedPath(WorkContract.Ordres.CONTENT_URI, "actif"),
						new String[] { "_id", "numero" }, null,
						null, null);
		// Any row from the actif query means another order is already running; only the first
		// row's number is used.
		String existingNumero = null;
		try {
			if (c.moveToNext()) {
				existingNumero = c.getString(1);
			}
		} finally {
			c.close();
		}
		// Refuses to start and leaves this order unchanged, with a message naming this order and
		// the one already active.
		if (existingNumero != null) {
			final String message = getString(
					R.string.ImpossibleDeDemarrerLOrdreX0LOrdreX1EstActif, mNumero, existingNumero);
			SimpleMessageDialogFragment.newInstance(mNumero, message).show(
					getFragmentManager(), null);
			return;
		}

		final ContentResolver cr = getActivity().getContentResolver();

		// The same instant is stored as the start time and shown as HH:mm, so the label matches
		// the row without reloading.
		long now = System.currentTimeMillis();
		final ContentValues values = new ContentValues(2);
		values.put("status", 5);
		values.put("date_demarrage", now);
		cr.update(mOrdreUri, values, null, null);

		// The fields and label are updated by hand because the load in onResume is not rerun here.
		mStatus = 5;
		setDemarrage(now);
		getActivity().supportInvalidateOptionsMenu();

		Notifs.startOrdre(getActivity(), mOrdreUri);
	}

	private void newBon() {
		final ContentResolver cr = getActivity().getContentResolver();

		final ContentValues bonValues;

		// A missing row throws instead of creating a bon with no order behind it.
		Cursor c = cr.query(mOrdreUri, new String[] { "_id",
				"dossier_id", "date_debut",
				"date_demarrage" }, null, null, null);
		try {
			if (!c.moveToNext()) {
				throw new IllegalStateException("Cannot find " + mOrdreUri);
			}

			bonValues = new ContentValues(4);
			// The order's _id becomes the bon's ordre_id.
			DatabaseUtils.cursorIntToContentValues(c, "_id", bonValues,
					"ordre_id");

			DateTime dateDebut;
			final long demarrage = c.getLong(3);
			// A start time of 0 means the order was not started, so the order's date_debut is used
			// as the base instead.
			if (demarrage == 0) {
				dateDebut = new DateTime(c.getLong(2));
			} else {
				dateDebut = new DateTime(demarrage);
			}
			final DateTime now = DateTime.now();
			// The bon starts at the earlier of the base time and now minus the minimum bon
			// duration, so it spans at least that duration, and it ends now. For example, at 10:00
			// with a 15 minute minimum, a base of 9:50 becomes 9:45, while a base of 9:00 stays
			// 9:00.
			final DateTime min = now.minus(C.getBonDureeMin());
			bonValues.put("date_debut",
					(dateDebut.isAfter(min) ? min : dateDebut).getMillis());
			bonValues.put("date_fin", now.getMillis());
		} finally {
			c.close();
		}

		// Crée un bon vide pour cet ordre
		final Uri insertedBonUri = cr.insert(WorkContract.Bons.CONTENT_URI, bonValues);

		// Importe les produits
		// ----------------------
		c = cr.query(WorkContract.OrdreProduits.CONTENT_URI, new String[] {
				"_id", "quantite" },
				"ordre_id = ? and complementaire = ?",
				new String[] { Integer.toString(mOrdreId), "0" }, "_id asc");

		// The new bon's id is read from the second path segment of the returned URI, for example
		// 42 from a two-segment path ending in 42; the product and activity rows below point to
		// it.
		final int bonId = Integer.parseInt(insertedBonUri.getPathSegments()
				.get(1));

		try {
			// Only non-complementary products (complementaire = 0) are copied, in _id order, each
			// with its quantity and frais set to false.
			while (c.moveToNext()) {
				final ContentValues bonProduitValues = new ContentValues(4);
				bonProduitValues.put("bon_id", bonId);
				bonProduitValues.put("frais", false);
				DatabaseUtils.cursorIntToContentValues(c, "_id",
						bonProduitValues, "ordre_produit_id");
				DatabaseUtils.cursorDoubleToContentValues(c,
						"quantite", bonProduitValues,
						"quantite");

				getActivity().getContentResolver().insert(
						WorkContract.BonProduits.CONTENT_URI, bonProduitValues);
			}
		} finally {
			c.close();
		}

		// Importe les tâches
		// ----------------------
		c = cr.query(WorkContract.OrdreTaches.CONTENT_URI, new String[] { "_id",
				"tache_nom", "duree_prevue",
				"facturable", "garantie", "contrat",
				"offert", "nonDecompteActivite" },
				"ordre_id = ?", new String[] { Integer
						.toString(mOrdreId) }, "_id asc");

		try {
			// Each task of the order, in _id order, becomes one bon activity with its name as the
			// object and its billing flags copied.
			while (c.moveToNext()) {
				final ContentValues bonActiviteValues = new ContentValues(10);

				bonActiviteValues.put("bon_id", bonId);
				bonActiviteValues.put("frais", 0);
				DatabaseUtils.cursorIntToContentValues(c, "_id",
						bonActiviteValues, "ordre_tache_id");
				DatabaseUtils.cursorStringToContentValues(c,
						"tache_nom", bonActiviteValues,
						"objet");

				// Facturable, garantie, contrat,
				// non décompté activité & offert
				DatabaseUtils.cursorIntToContentValues(c,
						"facturable", bonActiviteValues,
						"facturable");
				DatabaseUtils.cursorIntToContentValues(c, "garantie",
						bonActiviteValues, "garantie");
				DatabaseUtils.cursorIntToContentValues(c, "contrat",
						bonActiviteValues, "contrat");
				DatabaseUtils.cursorIntToContentValues(c,
						"offert", bonActiviteValues,
						"offert");
				DatabaseUtils.cursorIntToContentValues(c,
						"nonDecompteActivite",
						bonActiviteValues,
						"nonDecompteActivite");

				// Durée réelle + durée facturée (sauf si
				// offert ou non décompté)
				DatabaseUtils.cursorIntToContentValues(c,
						"duree_prevue", bonActiviteValues,
						"duree_reelle");
				// When offert or nonDecompteActivite reads as true, the billed duration is stored
				// as null, while the real duration is still copied.
				if (Boolean.TRUE
						.equals(bonActiviteValues
								.getAsBoolean("offert"))
						|| Boolean.TRUE.equals(bonActiviteValues
								.getAsBoolean("nonDecompteActivite"))) {
					bonActiviteValues.putNull("duree_facturee");
				} else {
					DatabaseUtils.cursorIntToContentValues(c,
							"duree_prevue",
							bonActiviteValues,
							"duree_facturee");
				}

				// Conversion des durées (division par 60)
				Integer i = bonActiviteValues
						.getAsInteger("duree_reelle");
				// Both durations are divided by 60 with integer division, so 5400 becomes 90 and
				// 59 becomes 0; a null duration, from a null duree_prevue or from the rule above,
				// stays null.
				if (i != null) {
					bonActiviteValues.put("duree_reelle",
							(i / 60));
				}
				i = bonActiviteValues
						.getAsInteger("duree_facturee");
				if (i != null) {
					bonActiviteValues.put("duree_facturee",
							(i / 60));
				}

				getActivity().getContentResolver().insert(
						WorkContract.BonActivites.CONTENT_URI, bonActiviteValues);
			}
		} finally {
			c.close();
		}

		// Ferme l'activité d'ordre si elle héberge ce fragment
		if (getActivity() instanceof OrdreDetailActivity) {
			getActivity().finish();
		}
		startActivity(new Intent(getActivity(), BonDetailActivity.class)
				.setData(insertedBonUri));

		Notifs.newBonFromOrdre(getActivity(), mOrdreUri);
	}

	@Override
	public void onStatusChanged(int newStatus) {
		// Called by the stop and terminate dialogs after they have written the status. The label
		// is redrawn with no start time: 4 shows NonDemarre, 1 shows Refuse and 6 shows Termine.
		mStatus = newStatus;
		setDemarrage(0);
		getActivity().supportInvalidateOptionsMenu();
	}

	private void setDemarrage(long timestamp) {
		final String demarrageString;
		final int color;
		// The label and color depend only on the status. The timestamp counts only for status 5,
		// where 0 shows Demarre and a start at 14:05 shows DemarreAX0 with 14:05; statuses such as
		// 3 or 4 fall to the not-started text.
		switch (mStatus) {
		default:
			color = R.color.ordre_transmis_lu;
			demarrageString = getString(R.string.NonDemarre);
			break;
		case 5:
			color = R.color.ordre_actif;
			if (timestamp == 0) {
				demarrageString = getString(R.string.Demarre);
			} else {
				demarrageString = getString(R.string.DemarreAX0,
						new DateTime(timestamp).toString("HH:mm"));
			}
			break;
		case 1:
			color = R.color.ordre_refuse;
			demarrageString = getString(R.string.Refuse);
			break;
		case 6:
			color = R.color.ordre_termine;
			demarrageString = getString(R.string.Termine);
			break;
		}
		mDemarrage.setTextColor(getResources().getColor(color));
		mDemarrage.setText(demarrageString);
	}

	/**
	 * Pages are created through the child fragment manager, so they belong to this fragment and
	 * are restored with it.
	 */
	private class OrdreDetailPhonePagerAdapter extends FragmentPagerAdapter {
		public OrdreDetailPhonePagerAdapter() {
			super(getChildFragmentManager());
		}

		@Override
		public int getCount() {
			// The tasks page appears only when AuthUtils.idWebFromVersion returns true for 4235;
			// with a count of 2, getItem is never asked for position 2.
			return AuthUtils.idWebFromVersion(getActivity(), 4235) ? 3 : 2;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return InfosOfOrdreFragment.newInstance(mOrdreId);
			case 1:
				return ProduitsOfOrdreFragment.newInstance(mOrdreId);
			case 2:
				return TachesOfOrdreFragment.newInstance(mOrdreId);
			default:
				throw new IllegalStateException("Unknown position " + position);
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getText(R.string.Ordre);
			case 1:
				return getText(R.string.Produits);
			case 2:
				return getText(R.string.Taches);
			default:
				throw new IllegalStateException("Unknown position " + position);
			}
		}
	}
}
