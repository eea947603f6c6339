package ch.idinfo.android.osi;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.IContentService;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import ch.idinfo.android.Host;
import ch.idinfo.android.osi.service.OsimobileService;
import ch.idinfo.android.osi.service.SyncService;

/**
 * The device's part for osi that Robolectric leaves out: binding OsimobileService (Robolectric
 * doesn't start a bound service) and the sync manager, which runs a requested sync through the
 * binder of SyncService as Android does.
 */
final class OsiDevice {
	private OsiDevice() {
	}

	/**
	 * The sync manager's status service, which Robolectric leaves out: it keeps the status
	 * listeners and has no sync pending (the host runs each requested sync on demand).
	 */
	static void installSyncStatus() {
		final List<Object> listeners = new ArrayList<>();
		ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", Proxy.newProxyInstance(
				IContentService.class.getClassLoader(), new Class<?>[]{IContentService.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "addStatusChangeListener":
							return listeners.add(args[1]) ? null : null;
						case "removeStatusChangeListener":
							return listeners.remove(args[0]) ? null : null;
						case "hashCode":
							return System.identityHashCode(proxy);
						case "equals":
							return proxy == args[0];
						case "toString":
							return "sync status";
						default:
							return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
					}
				}));
	}

	/** Creates OsimobileService and hands its binder to whoever binds it. */
	static OsimobileService startService() {
		installSyncStatus();
		final Application app = RuntimeEnvironment.getApplication();
		final OsimobileService service = Robolectric.setupService(OsimobileService.class);
		final Intent intent = new Intent(app, OsimobileService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, OsimobileService.class), service.onBind(intent));
		return service;
	}

	/**
	 * Shows the dialog that the activity's showDialog(int) just asked for, as Android does
	 * (Robolectric's showDialog only looks for the old onCreateDialog(int)).
	 */
	static android.app.Dialog showDialog(android.app.Activity activity) {
		final int id = shadowOf(activity).getLastShownDialogId();
		final android.app.Dialog dialog = ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "onCreateDialog",
				ReflectionHelpers.ClassParameter.from(int.class, id), ReflectionHelpers.ClassParameter.from(Bundle.class, null));
		dialog.create();
		ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "onPrepareDialog", ReflectionHelpers.ClassParameter.from(int.class, id),
				ReflectionHelpers.ClassParameter.from(android.app.Dialog.class, dialog), ReflectionHelpers.ClassParameter.from(Bundle.class, null));
		dialog.show();
		return dialog;
	}

	/** The extras of the last sync requested for the osi data, or null. */
	static Bundle requested(Account account) {
		final ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, C.AUTHORITY);
		return status == null ? null : status.syncExtras;
	}

	/** Runs a sync with these extras through SyncService, as the sync manager does, until it ends. */
	static SyncResult sync(Account account, Bundle extras) throws Exception {
		// Each test is a new process: no adapter is left from the previous one
		ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null);
		final ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
				Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter")));
		final AtomicReference<SyncResult> result = new AtomicReference<>();
		// The sync manager calls from the system's uid; the adapter ignores other callers
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult syncResult) {
				result.set(syncResult);
			}
		}, C.AUTHORITY, account, extras);
		ShadowBinder.reset();
		Host.waitFor(() -> result.get() != null);
		return result.get();
	}

	/** A sync of everything, as "Tout synchroniser" asks it (movements up to the given limit). */
	static Bundle all(String limit) {
		final Bundle extras = new Bundle();
		for (String what : new String[]{"mvt", "taches", "patients", "prestations", "employes"}) {
			extras.putBoolean(what, true);
		}
		if (limit != null) {
			extras.putString("date", limit);
		}
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		return extras;
	}
}
