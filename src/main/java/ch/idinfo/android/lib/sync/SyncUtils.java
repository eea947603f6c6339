package ch.idinfo.android.lib.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import ch.idinfo.android.lib.rest.UriUtils;
import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.rest.user.Connection;
import ch.idinfo.rest.user.Terminal;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Permet de renseigner les informations de l'appareil (connection, terminal).
 */
public class SyncUtils {

	private static String sDeviceIdentifier;

	/**
	 * Effectue le début de synchronisation ({@code /connection/synchronize/begin})
	 * @param context Contexte pour récupérer les informations de l'appareil.
	 * @param restTemplate RestTemplate à utiliser pour exécuter les requêtes.
	 * @return Valeur retournée par le serveur.
	 */
	public static long begin(Context context, RestTemplate restTemplate) {
		// Without bootstrap, no terminal is attached to the connection.
		return begin(context, restTemplate, false);
	}

	/**
	 * Effectue le début de synchronisation ({@code /connection/synchronize/begin})
	 * @param context Contexte pour récupérer les informations de l'appareil.
	 * @param restTemplate RestTemplate à utiliser pour exécuter les requêtes.
	 * @param bootstrap Si vrai, complète les informations du terminal.
	 * @return Valeur retournée par le serveur.
	 */
	public static long begin(Context context, RestTemplate restTemplate, boolean bootstrap) {
		// Complète les informations (connection, terminal)
		Connection connection = new Connection();
		// Always called, so begin throws ResourceAccessException when there is no active network.
		completeConnection(connection, context);
		if (bootstrap) {
			completeConnectionTerminal(connection, context);
		}

		// Synchronise sur la connection
		return restTemplate.postForObject(UriUtils.uriFor("/connection/synchronize/begin"), connection, Long.class);
	}

	/**
	 * Effectue la fin de synchronisation ({@code /connection/synchronize/end/{id}})
	 * @param context Contexte pour récupérer les informations de l'appareil.
	 * @param restTemplate RestTemplate à utiliser pour exécuter les requêtes.
	 * @param connectionId ID de la connection retourné en début.
	 * @return Valeur retournée par le serveur.
	 */
	public static long end(Context context, RestTemplate restTemplate, long connectionId) {
		// Synchronise sur la connection
		String uri = UriUtils.strFor("/connection/synchronize/end/{id}");
		// connectionId is substituted into {id} of the URI template.
		return restTemplate.postForObject(uri, null, Long.class, connectionId);
	}

	// --------------------------------------------------------------------------------------------
	// Connection
	// --------------------------------------------------------------------------------------------

	/**
	 * Complète les informations de la connection avec les détails réseau.
	 * @param connection Connection à compléter.
	 * @param context Contexte pour récupérer les informations de l'appareil.
	 */
	public static void completeConnection(Connection connection, Context context) {
		// Récupère la connectivité réseau
		ConnectivityManager connectivityMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
		if (networkInfo == null) {
			// This is the exception type RestTemplate uses for I/O failures, so callers handle a
			// missing network like a failed request.
			throw new ResourceAccessException("Active network info not found");
		}

		// Complète la connection (0 : wifi, 1 : mobile)
		connection.setReference(getDeviceIdentifier(context).toString());
		// Only Wi-Fi gives 0. Mobile, ethernet or any other network type gives 1.
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			connection.setTypeConnexion(0);
		} else {
			connection.setTypeConnexion(1);
		}
	}

	// --------------------------------------------------------------------------------------------
	// Terminal
	// --------------------------------------------------------------------------------------------

	/**
	 * Complète les informations du terminal.
	 * @param connection Connection à compléter.
	 * @param context Contexte pour récupérer les informations de l'appareil.
	 */
	public static void completeConnectionTerminal(Connection connection, Context context) {
		// Récupère les informations de téléphonie
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// Complète le terminal (type 1 : Android)
		Terminal terminal = new Terminal();
		terminal.setTypeTerminal(1);
		terminal.setReference(getDeviceIdentifier(context).toString());
		terminal.setModel(Build.MODEL);
		terminal.setOsVersion(Build.VERSION.RELEASE);
		terminal.setIdmobilityVersion(getIdMobilityVersion(context));
		// Any state above ABSENT counts as a SIM, including locked or not-ready cards. UNKNOWN
		// counts as no SIM.
		terminal.setSimCard(telManager.getSimState() > TelephonyManager.SIM_STATE_ABSENT);
		terminal.setTablet(Screens.isTablet(context));
		// Fixed value, so no phone number is ever read.
		terminal.setTelNo("disabled");

		// Complète la connection
		connection.setTerminal(terminal);
	}

	// --------------------------------------------------------------------------------------------
	// Device identifier
	// --------------------------------------------------------------------------------------------

	@SuppressLint("HardwareIds")
	public synchronized static String getDeviceIdentifier(Context context) {
		// Computed once per process and cached. Synchronized so concurrent first callers all get
		// the same value.
		if (null == sDeviceIdentifier) {
			// Try to get a device serial number
			String serial;
			// Read by reflection, so a missing SERIAL field yields null instead of failing. Any
			// other reflection error is rethrown unchecked.
			try {
				//noinspection JavaReflectionMemberAccess
				serial = (String)Build.class.getField("SERIAL").get(null);
			} catch (NoSuchFieldException e) {
				Log.w("moblib", "Cannot find android.os.Build.SERIAL. Android version " + Build.VERSION.RELEASE);
				serial = null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			// Get android device id or generate a new unique id
			if (null == serial || "unknown".equals(serial)) {
				// Try to get android identifier
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// This one ANDROID_ID value is not used directly. A random UUID kept in shared
				// preferences replaces it, so the identifier survives restarts.
				if ("9774d56d682e549c".equals(androidId)) {
					// Create a new uuid and store it in the shared preferences
					SharedPreferences prefs = context.getSharedPreferences("DEVICE_IDENTIFIER", Context.MODE_PRIVATE);
					androidId = prefs.getString("DEVICE_IDENTIFIER", null);
					if (null == androidId) {
						// Generated only the first time; later runs read the stored value.
						androidId = UUID.randomUUID().toString();
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("DEVICE_IDENTIFIER", androidId);
						edit.apply();
					}
					Log.i("moblib", "Use 'random UUID' as device identifier");
				} else {
					Log.i("moblib", "Use 'Secure.ANDROID_ID' as device identifier");
				}

				serial = androidId;
			} else {
				Log.i("moblib", "Use 'android.os.Build.SERIAL' as device identifier");
			}

			// Transform the original id with a uuid
			sDeviceIdentifier = UUID.nameUUIDFromBytes(serial.getBytes(StandardCharsets.UTF_8)).toString();
			// The identifier is a name-based UUID of the UTF-8 source, so the same serial or
			// ANDROID_ID always yields the same identifier.
			Log.i("moblib", "Device identifier: " + sDeviceIdentifier);
		}
		return sDeviceIdentifier;
	}

	public static String getIdMobilityVersion(Context context) {
		PackageInfo info;
		// Throws IllegalStateException when that package is not installed.
		try {
			info = context.getPackageManager().getPackageInfo("ch.idinfo.android.core2",
					PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}

		// Detect release signing certificate
		boolean isRelease = (info.signatures[0].hashCode() == 932180017 ||
							 info.signatures[0].hashCode() == -1869106187);
		// RELEASE only when the first signature's hashCode equals one of the two fixed values,
		// e.g. "2.1-RELEASE", otherwise "2.1-DEBUG".
		return info.versionName + "-" + (isRelease ? "RELEASE" : "DEBUG");
	}
}
