package ch.idinfo.android.stock.provider;

import android.content.ContentResolver;
import android.net.Uri;

import ch.idinfo.android.lib.util.NatifUtils;

/**
 * Authority and content URIs of StockProvider. The columns are the ones of its tables and
 * projection maps, named as string literals by the callers.
 */
public class StockContract {

	/**
	 * Everything below derives from this id, so the authority follows the installed application id.
	 */
	public static final String APPLICATION_ID = NatifUtils.getApplicationId("ch.idinfo.android.stock");

	/**
	 * Must equal the authority the provider is registered under.
	 */
	public static final String AUTHORITY = APPLICATION_ID + ".stockdata";

	private static Uri uriFor(String path) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(path).build();
	}

	/** The single config row. */
	public static final class Config {
		public static final Uri CONTENT_URI = uriFor("config");
	}

	public static final class MagasinsCasiers {
		public static final Uri CONTENT_URI = uriFor("magasins_casiers");
	}

	public static final class Codes {
		public static final Uri CONTENT_URI = uriFor("codes");
	}

	public static final class Articles {
		public static final Uri CONTENT_URI = uriFor("articles");
	}

	public static final class Lots {
		public static final Uri CONTENT_URI = uriFor("lots");
	}

	public static final class Objets {
		public static final Uri CONTENT_URI = uriFor("objets");
	}

	public static final class MagasinsCasiersHabituels {
		public static final Uri CONTENT_URI = uriFor("magasins_casiers_habituels");
	}

	public static final class MagasinsCasiersQuantites {
		public static final Uri CONTENT_URI = uriFor("magasins_casiers_quantites");
	}

	/**
	 * Read with /&lt;articleId&gt; or /&lt;articleId&gt;/lot/&lt;lotId&gt; appended; the provider notifies
	 * this base URI.
	 */
	public static final class MagasinsCasiersJoin {
		public static final Uri CONTENT_URI = uriFor("magasins_casiers_join_of_article");
	}

	public static final class Dossiers {
		public static final Uri CONTENT_URI = uriFor("dossiers");
	}

	/** Movements; the row whose ok_time is null is the one being entered. */
	public static final class Mvts {
		public static final Uri CONTENT_URI = uriFor("mvts");
	}

	/** Movements joined with their article, lot, locations, code, dossier and object (read only). */
	public static final class MvtsJoin {
		public static final Uri CONTENT_URI = uriFor("mvts_join");
	}
}
