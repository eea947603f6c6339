/*
 * Shared setup for the osi tests: before each test it starts the IdWeb server, signs an account in
 * and starts the osi service, and after it tears everything down. Helpers open activities and
 * Database handles and record them, so tearDown first destroys the activities, then closes the
 * databases, then stops the server. Other helpers build intents and read the texts of list rows
 * for assertions.
 */
package ch.idinfo.android.osi;

import android.accounts.Account;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.taptwo.android.widget.ViewFlow;

import ch.idinfo.android.Host;
import ch.idinfo.android.osi.activity.PlanifListActivity;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.idweb.stub.IdWebStub;

/** marie signed in on the IdWeb stand-in, the osi service bound; activities closed after. */
abstract class OsiTestBase {
	IdWebStub idWeb;
	Account account;
	/**
	 * Controllers started by open(), destroyed in tearDown.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	/**
	 * Database handles created by db(), closed in tearDown after the activities are destroyed.
	 */
	private final List<Database> dbs = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Host.start returns the server store that tests change; signIn returns the account used
		// for syncs and databases.
		idWeb = Host.start();
		account = Host.signIn(idWeb);
		OsiDevice.startService();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		for (Database db : dbs) {
			db.close();
		}
		idWeb.stop();
	}

	/** The first sync of everything, as "Tout synchroniser" runs it. */
	void syncAll() throws Exception {
		OsiDevice.sync(account, OsiDevice.all(null));
	}

	Database db() {
		// Builds a new handle on each call and records it, so callers do not close it themselves.
		final Database db = new Database(RuntimeEnvironment.getApplication(), account);
		dbs.add(db);
		return db;
	}

	<T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() drives the activity through create, start and resume before it is returned.
		final ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		return c.get();
	}

	static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	/** PlanifListActivity as ModuleNatif.start opens it. */
	PlanifListActivity openPlanning() {
		// Uses ACTION_MAIN with an explicit component rather than intent(), which sets only the
		// class.
		return open(PlanifListActivity.class, new Intent(Intent.ACTION_MAIN)
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), PlanifListActivity.class)));
	}

	/** The list of the day shown, once loaded. */
	static ListView day(PlanifListActivity planning) {
		final ListView list = (ListView) ((ViewFlow) planning.findViewById(R.id.viewflow)).getSelectedView();
		// Blocks in Host.waitFor until the view type of item 0 differs from 0.
		Host.waitFor(() -> list.getAdapter().getItemViewType(0) != 0);
		return list;
	}

	/** "hours text" of each row of the day. */
	static List<String> rows(ListView day) {
		final List<String> rows = new ArrayList<>();
		for (int i = 0; i < day.getAdapter().getCount(); i++) {
			// Each row is built with a null convertView, so every call inflates a new view.
			final android.view.View row = day.getAdapter().getView(i, null, day);
			rows.add(((TextView) row.findViewById(R.id.planif_heures)).getText() + " "
					+ ((TextView) row.findViewById(R.id.planif_text)).getText());
		}
		return rows;
	}

	/** Texts of a list's rows (the TextView of that id in each). */
	static List<String> texts(ListView list, int id) {
		final List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final TextView text = list.getAdapter().getView(i, null, list).findViewById(id);
			// Rows without a view of that id give null, which keeps each entry at the index of its
			// row.
			texts.add(text == null ? null : text.getText().toString());
		}
		return texts;
	}
}
