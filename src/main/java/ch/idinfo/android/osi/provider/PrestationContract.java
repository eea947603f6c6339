package ch.idinfo.android.osi.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import ch.idinfo.android.osi.C;

/**
 * Structure optimisée de la table "prestations"
 */
public class PrestationContract {

	/** The authority for the PrestationContract provider. */
	public static final String AUTHORITY = C.AUTHORITY;

	/**
	 * Optimized Prestations table. This class provides constants for use with
	 * the provider in querying prestations.
	 */
	public static class Prestations implements BaseColumns {

		/**
		 * The content:// style URI for this table.
		 */
		public static final Uri CONTENT_URI =
				new Uri.Builder().scheme("content")
						.authority(AUTHORITY)
						.appendPath("prestations")
						.build();
	}
}
