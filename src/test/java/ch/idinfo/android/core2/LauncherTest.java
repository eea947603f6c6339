package ch.idinfo.android.core2;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.idinfo.android.Host;
import ch.idinfo.idweb.stub.IdWebStub;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private IdWebStub idWeb;

	@Before
	public void setUp() throws Exception {
		idWeb = Host.start();
	}

	@After
	public void tearDown() {
		idWeb.stop();
	}

	static List<String> labels(Application app) {
		final ListAdapter adapter = ((GridView) app.findViewById(R.id.modules)).getAdapter();
		final List<String> labels = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			labels.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.text)).getText().toString());
		}
		return labels;
	}

	@Test
	public void startupSyncFillsTheGrid() {
		Host.signIn(idWeb);
		final Application app = Robolectric.buildActivity(Application.class).setup().get();
		final ViewSwitcher loading = app.findViewById(R.id.loadingSwitcher);
		Host.waitFor(() -> loading.getDisplayedChild() == 1);

		assertEquals(Arrays.asList("GED", "Work", "Agenda", "Notes de frais"), labels(app));
	}
}
