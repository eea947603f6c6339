/*
 * Builds the content uris of the work data, one for each table or join, all under an authority
 * derived from the application id. Each nested class holds its uri in CONTENT_URI, made by uri()
 * from a single path segment. Each one also implements BaseColumns for the _ID and _COUNT column
 * names. Callers append a row id with ContentUris, as the search activities do for taches,
 * produits and ordre_produits. The uris are static finals, so AUTHORITY is fixed when the class
 * first loads.
 */
package ch.idinfo.android.work.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import ch.idinfo.android.lib.util.NatifUtils;

/**
 * Contract of the work data (WorkProvider): one content uri a table or join, by the paths that
 * WorkProvider matches. The columns are named by the callers.
 */
public class WorkContract {

	/**
	 * Everything below depends on this value, so the authority follows whatever
	 * NatifUtils.getApplicationId returns for this package name.
	 */
	public static final String APPLICATION_ID = NatifUtils.getApplicationId("ch.idinfo.android.work");

	/**
	 * Must equal the authority WorkProvider is registered under, or these uris resolve to no
	 * provider.
	 */
	public static final String AUTHORITY = APPLICATION_ID + ".workdata";

	private static Uri uri(String path) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(path).build();
	}

	/**
	 * Config and the other classes here only name a uri; which operations a path supports is
	 * decided by the paths WorkProvider matches.
	 */
	public static final class Config implements BaseColumns {
		public static final Uri CONTENT_URI = uri("config");
	}

	public static final class Logo implements BaseColumns {
		public static final Uri CONTENT_URI = uri("logo");
	}

	public static final class ArticlesUniques implements BaseColumns {
		public static final Uri CONTENT_URI = uri("articles_uniques");
	}

	public static final class Groupes implements BaseColumns {
		public static final Uri CONTENT_URI = uri("groupes");
	}

	public static final class ProduitGroupeLinks implements BaseColumns {
		public static final Uri CONTENT_URI = uri("produit_groupe_links");
	}

	public static final class LieuxPesage implements BaseColumns {
		public static final Uri CONTENT_URI = uri("lieux_pesage");
	}

	public static final class MentionsPrix implements BaseColumns {
		public static final Uri CONTENT_URI = uri("mentions_prix");
	}

	public static final class CodeSuivi implements BaseColumns {
		public static final Uri CONTENT_URI = uri("code_suivi");
	}

	public static final class Identites implements BaseColumns {
		public static final Uri CONTENT_URI = uri("identites");
	}

	public static final class Contacts implements BaseColumns {
		public static final Uri CONTENT_URI = uri("contacts");
	}

	public static final class Adresses implements BaseColumns {
		public static final Uri CONTENT_URI = uri("adresses");
	}

	public static final class Telecoms implements BaseColumns {
		public static final Uri CONTENT_URI = uri("telecoms");
	}

	public static final class Dossiers implements BaseColumns {
		public static final Uri CONTENT_URI = uri("dossiers");
	}

	public static final class Familles implements BaseColumns {
		public static final Uri CONTENT_URI = uri("familles");
	}

	/**
	 * Produits is the only class here with two uris; ProduitsOfFamilleSearchActivity appends an id
	 * to CONTENT_URI for its result.
	 */
	public static final class Produits implements BaseColumns {
		public static final Uri CONTENT_URI = uri("produits");

		/** Products of a family and its sub-families: append the family id. */
		public static final Uri CONTENT_URI_OF_FAMILLE = uri("produits_of_famille");
	}

	public static final class Etapes implements BaseColumns {
		public static final Uri CONTENT_URI = uri("etapes");
	}

	/**
	 * TachesOfEtapeSearchActivity returns this uri with the tache id appended, for example
	 * .../taches/15.
	 */
	public static final class Taches implements BaseColumns {
		public static final Uri CONTENT_URI = uri("taches");
	}

	public static final class Ordres implements BaseColumns {
		public static final Uri CONTENT_URI = uri("ordres");
	}

	/**
	 * ProduitsOfFamilleSearchActivity returns this uri with an id appended when an order product
	 * is picked.
	 */
	public static final class OrdreProduits implements BaseColumns {
		public static final Uri CONTENT_URI = uri("ordre_produits");
	}

	public static final class OrdreTaches implements BaseColumns {
		public static final Uri CONTENT_URI = uri("ordre_taches");
	}

	public static final class Bons implements BaseColumns {
		public static final Uri CONTENT_URI = uri("bons");
	}

	public static final class BonProduits implements BaseColumns {
		public static final Uri CONTENT_URI = uri("bon_produits");
	}

	public static final class BonActivites implements BaseColumns {
		public static final Uri CONTENT_URI = uri("bon_activites");
	}

	public static final class BonAttachments implements BaseColumns {
		public static final Uri CONTENT_URI = uri("bon_attachments");
	}

	/**
	 * From here on, each path names a join of tables, which a caller reads through this one uri.
	 */
	public static final class ArticlesUniquesJoinGroupes implements BaseColumns {
		public static final Uri CONTENT_URI = uri("articles_uniques_join_groupes");
	}

	public static final class IdentitesJoinAdresses implements BaseColumns {
		public static final Uri CONTENT_URI = uri("identites_join_adresses");
	}

	public static final class ContactsJoinAdresses implements BaseColumns {
		public static final Uri CONTENT_URI = uri("contacts_join_adresses");
	}

	public static final class BonsJoinDossiersIdentitesOrdres implements BaseColumns {
		public static final Uri CONTENT_URI = uri("bons_join_dossiers_ordres");
	}

	public static final class BonProduitsJoinProduits implements BaseColumns {
		public static final Uri CONTENT_URI = uri("bon_produits_join_produits");
	}

	public static final class BonActivitesJoinTaches implements BaseColumns {
		public static final Uri CONTENT_URI = uri("bon_activites_join_taches");
	}
}
