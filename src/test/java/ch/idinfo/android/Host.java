package ch.idinfo.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import ch.idinfo.idweb.stub.IdWebStub;

/**
 * The device's part in the tests: what Robolectric leaves empty (ANDROID_ID, the APK's signature),
 * an account on the IdWeb stand-in as the login screen leaves it, and waiting for the app's
 * background work.
 */
public final class Host {
	public static final String USER = "marie";
	public static final String PASSWORD = "Soleil-2024";

	private Host() {
	}

	/** Prepares the device and starts the stand-in; the caller stops it. */
	public static IdWebStub start() throws java.io.IOException {
		final android.app.Application device = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(device.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		shadowOf(device.getPackageManager()).getInternalMutablePackageInfo("ch.idinfo.android.core2").signatures =
				new Signature[]{new Signature(new byte[]{1})};
		resetFileProviders();
		// A serial executor of its own for AsyncTask.execute(), so that a task that an earlier test
		// left waiting can't hold up this test's tasks
		AsyncTask.setDefaultExecutor(Executors.newSingleThreadExecutor());
		return new IdWebStub().start();
	}

	/** FileProvider keeps the roots of each authority in a static cache, but each test has its own directories. */
	public static void resetFileProviders() {
		try {
			final Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The account that a sign-in of marie on the stand-in leaves. */
	public static Account signIn(IdWebStub idWeb) {
		final Account account = new Account(USER, "ch.idinfo.android.core2");
		final Bundle userData = new Bundle();
		userData.putString("UserDataServerUrl", "http://localhost:" + idWeb.port());
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, PASSWORD, userData);
		return account;
	}

	/** Runs the main looper (AsyncTasks and executors run on real threads) until done. */
	public static void waitFor(BooleanSupplier done) {
		try {
			for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!done.getAsBoolean()) {
			throw new AssertionError("Timed out");
		}
	}

	/**
	 * Once the tasks already given have ended, holds those given to AsyncTask.execute() from now on, as
	 * a slow background load would; the Runnable returned runs them (on this thread, so that their
	 * failure is this test's) and lets later ones run again.
	 */
	public static Runnable holdTasks() {
		final AtomicBoolean ended = new AtomicBoolean();
		AsyncTask.execute(() -> ended.set(true));
		waitFor(ended::get);
		final List<Runnable> held = new ArrayList<>();
		AsyncTask.setDefaultExecutor(held::add);
		return () -> {
			AsyncTask.setDefaultExecutor(Executors.newSingleThreadExecutor());
			for (Runnable task : held) {
				task.run();
			}
			waitFor(() -> true);
		};
	}
}
