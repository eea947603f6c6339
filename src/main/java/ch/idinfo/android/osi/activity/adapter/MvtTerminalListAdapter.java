/*
 * Renders terminal movements from a cursor laid out in MvtTerminauxQuery.PROJECTION order, grouped
 * under section headings built by getGroup from patient data. Each row shows the time, the
 * prestation references, a marker for deleted or deferred movements, and a background colour
 * chosen from the patient columns and the configured end-of-activity prestation. Patients and
 * prestations are fetched by id through Database and memoized in per-instance maps, so repeated
 * ids in one list are queried only once while the lookup returns a non-null value.
 */
package ch.idinfo.android.osi.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.ui.widget.SectionCursorAdapter;
import ch.idinfo.android.osi.C;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.rest.osimobile.OsimobileConf;
import ch.idinfo.rest.patient.Patient;
import ch.idinfo.rest.produit.Prestation;

import java.util.HashMap;

import org.joda.time.LocalDate;
import org.joda.time.base.AbstractDateTime;

public class MvtTerminalListAdapter extends SectionCursorAdapter
{
	private final Context mContext;
	private HashMap<Long, Patient> mLoadedPatients = new HashMap<Long, Patient>();
	private HashMap<Long, Prestation> mLoadedPrestations = new HashMap<Long, Prestation>();
	private OsimobileConf mConf;
	private Database             mDb;

	public MvtTerminalListAdapter(Context context, Cursor cursor, Database db)
	{
		super(context, R.layout.histo_row, cursor, new String[]{}, new int[]{});
		mDb = db;
		mContext = context;

		// Read once per adapter; it may be null, which bindView checks before comparing prestation
		// ids.
		mConf = db.getOsimobileConf();
	}

	/**
	 * Ici on veut grouper les cursor par role patient-id afin de pouvoir
	 * afficher l'entête qui est l'info Patient.
	 */
	@Override
	protected String getGroup(final Cursor cursor)
	{
		// Sans patient, on groupe par date de naissance du patient si elle est connue
		if (cursor.isNull(3)) {
			// A movement with no role id but a birth date is grouped under the Pat label plus the
			// date; with neither, it falls into the group with an empty name.
			if (!cursor.isNull(4)) {
				LocalDate date = DbUtils.getLocalDate(cursor, 4);
				return mContext.getResources().getText(R.string.Pat)+": "+date.toString("dd.MM.yyyy");
			}
			
			return "";
		}

		// The header is the last name, a space, the first name, and the patient number in brackets
		// when present, such as "nom prenom [42]"; an unresolved id gives "Patient inconnu".
		final Patient patient = getPatient(cursor.getInt(3));
		if (patient != null) {
			return new StringBuilder().append(patient.getNom())
					.append(" ").append(patient.getPrenom())
					.append((patient.getNoPatient() != null) ? " [" + patient.getNoPatient() + "]" : "").toString();
		}
		else
			return "Patient inconnu";
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		final TextView hourView = (TextView) view.findViewById(R.id.hourView);
		final TextView difView = (TextView) view.findViewById(R.id.dif);
		final TextView textView = (TextView) view.findViewById(R.id.textView);

		final AbstractDateTime dateTime = DbUtils.getDateTime(cursor, 1);
		final Prestation prestation = getPrestation(cursor.getLong(2));
		final int status = cursor.getInt(5);
		final boolean differed = DbUtils.getBoolean(cursor, 6);

		hourView.setText(dateTime.toString("HH:mm"));
		// Statut 9 : mouvement supprimé
		if (status == 9) {
			// Status 9 shows "-" and takes precedence over the deferred marker "*".
			difView.setVisibility(View.VISIBLE);
			difView.setText("-");
		} else if (differed) {
			difView.setVisibility(View.VISIBLE);
			difView.setText("*");
		} else {
			difView.setVisibility(View.GONE);
		}
		textView.setText(prestation.getRef1() + " " + prestation.getRef2());
		
		// Rows without patient data are grey, unless their prestation matches the configured
		// end-of-activity id.
		if ((cursor.isNull(3)
			&& cursor.isNull(4))) {
			// Mouvement sans patient
			if (mConf != null
					&& mConf.getPrestFinActId() != null
					&& prestation.getId() == mConf.getPrestFinActId().intValue()) {
				view.setBackgroundColor(C.COLOR_FIN_ACTIVITE);
			} else {
				view.setBackgroundColor(Color.LTGRAY);
			}
		} else {
			view.setBackgroundColor(Color.WHITE);
		}

		// Deleted movements (status 9) are drawn in italics; the typeface is reset otherwise
		// because row views are reused.
		if (status == 9) {
			hourView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
			textView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		} else {
			hourView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
	}

	private Patient getPatient(final int patientId)
	{
		if (mLoadedPatients == null) mLoadedPatients = new HashMap<Long, Patient>();

		// The int id is widened to long to match the map's Long keys; a null lookup result is
		// stored but reads back as a miss, so that id is queried again.
		Patient patient = mLoadedPatients.get((long) patientId);
		if (patient == null) {
			patient = mDb.getPatientFromRoleId(patientId);
			mLoadedPatients.put((long) patientId, patient);
		}
		return patient;
	}

	private Prestation getPrestation(final long prestationId)
	{
		if (mLoadedPrestations == null) mLoadedPrestations = new HashMap<Long, Prestation>();

		// Same memoization as getPatient, keyed by the idProduit column value.
		Prestation prestation = mLoadedPrestations.get(prestationId);
		if (prestation == null) {
			prestation = mDb.getPrestation(prestationId);
			mLoadedPrestations.put(prestationId, prestation);
		}
		return prestation;
	}

}
