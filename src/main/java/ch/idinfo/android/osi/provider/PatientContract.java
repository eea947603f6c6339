package ch.idinfo.android.osi.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import ch.idinfo.android.osi.C;

/**
 * Structure optimisée de la table "patients"
 */
public class PatientContract {

	/** The authority for the PatientContract provider. */
	public static final String AUTHORITY = C.AUTHORITY;

	/**
	 * Patients with their addresses. This class provides constants for use with
	 * the provider in querying patients.
	 */
	public static class PatientsAdresse implements BaseColumns {

		/**
		 * The content:// style URI for this table.
		 */
		public static final Uri CONTENT_URI =
				new Uri.Builder().scheme("content")
						.authority(AUTHORITY)
						.appendPath("patients_adresse")
						.build();
	}
}
