package ch.idinfo.android.work;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ch.idinfo.android.Host;
import ch.idinfo.android.work.provider.WorkContract;
import ch.idinfo.idweb.stub.IdWebStub;

/** What the work tests share: the stand-in, marie's account as sign-in and startup sync leave it. */
public abstract class WorkTestBase {
	protected IdWebStub idWeb;
	protected Account account;
	protected ContentResolver resolver;

	@Before
	public void setUpHost() throws Exception {
		idWeb = Host.start();
		account = Host.signIn(idWeb);
		// What the launcher's startup sync leaves in the account
		AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(account, "IdWebVersion",
				idWeb.store().value("version").asText());
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDownHost() {
		idWeb.stop();
	}

	/** The intent of ModuleNatif.start for work in integrated mode. */
	protected static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).setComponent(
				new ComponentName("ch.idinfo.android.core2", Application.class.getName()));
	}

	/** work.Application once its setup is done, the machine chooser closed with the given machine (0: none). */
	protected Application startWork(int machineId) {
		final Application app = Robolectric.buildActivity(Application.class, launcherIntent()).setup().get();
		Host.waitFor(() -> app.findViewById(R.id.pager) != null);
		final Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
		resolver.update(Uri.withAppendedPath(WorkContract.ArticlesUniques.CONTENT_URI, "current"), values("current", 0), null, null);
		if (machineId != 0) {
			resolver.update(Uri.withAppendedPath(WorkContract.ArticlesUniques.CONTENT_URI, String.valueOf(machineId)), values("current", 1), null, null);
		}
		shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, null);
		Host.waitFor(() -> true);
		return app;
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		final ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** The activity started next by the given one, built and set up. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		final Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("Expected " + type.getSimpleName() + ", started " + intent);
		}
		return open(type, intent);
	}

	protected static ContentValues values(Object... kv) {
		final ContentValues values = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] == null) {
				values.putNull((String) kv[i]);
			} else if (kv[i + 1] instanceof Integer) {
				values.put((String) kv[i], (Integer) kv[i + 1]);
			} else if (kv[i + 1] instanceof Long) {
				values.put((String) kv[i], (Long) kv[i + 1]);
			} else {
				values.put((String) kv[i], kv[i + 1].toString());
			}
		}
		return values;
	}

	/** The rows of a query, each as its columns' texts. */
	protected List<List<String>> rows(Uri uri, String[] projection, String selection, String... args) {
		final List<List<String>> rows = new ArrayList<>();
		try (Cursor c = resolver.query(uri, projection, selection, args.length == 0 ? null : args, null)) {
			while (c.moveToNext()) {
				final List<String> row = new ArrayList<>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					row.add(c.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	protected int count(Uri uri, String selection, String... args) {
		return rows(uri, new String[] {"_id"}, selection, args).size();
	}

	protected static void idle() {
		Host.waitFor(() -> true);
	}

	/** The fragment that a FragmentPagerAdapter keeps at that position of the pager. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T page(FragmentManager manager, int pagerId, int position) {
		return (T) manager.findFragmentByTag("android:switcher:" + pagerId + ":" + position);
	}

	/** Clicks a row of a list as a finger does. */
	protected static void click(AbsListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	/** The texts of a list's rows (text1 of two-line rows). */
	protected static List<String> texts(AbsListView list) {
		final List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final View row = list.getAdapter().getView(i, null, list);
			final TextView text = row instanceof TextView ? (TextView) row : row.findViewById(android.R.id.text1);
			texts.add(text.getText().toString());
		}
		return texts;
	}

	/** Submits a search in the action bar's search view of that item. */
	protected static void search(Activity activity, int itemId, String query) {
		final Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
		final MenuItem item = menu.findItem(itemId);
		item.expandActionView();
		((SearchView) item.getActionView()).setQuery(query, true);
		idle();
	}
}
