/*
 * Runs the presence module end to end under Robolectric. Each test starts an IdWebStub server
 * through Host and signs in, then opens activities with open, which keeps each controller so
 * tearDown can pause them before the server stops. Tests seed the server's store with timbreurs
 * and timbrages, then read the screen back through static helpers that walk view trees, list
 * adapters and fragment arguments. Content loads asynchronously, so every check on loaded data
 * polls through Host.waitFor instead of reading once.
 */
package ch.idinfo.android.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ch.idinfo.android.Host;
import ch.idinfo.android.presence.compteur.CompteursActivity;
import ch.idinfo.android.presence.provider.PresenceContract;
import ch.idinfo.android.presence.timbrage.TimbragesFragment;
import ch.idinfo.android.presence.timbrage.TimbreurSelectionActivity;
import ch.idinfo.idweb.stub.IdWebStub;

/** The presence jobs, from presence.Application opened as the launcher opens it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
	/**
	 * Computed once when the class loads, so setUp, the seeded timbrages and the expected dates
	 * all refer to the same day.
	 */
	static final LocalDate TODAY = LocalDate.now();

	private IdWebStub idWeb;
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		idWeb = Host.start();
		Host.signIn(idWeb);
		// Sets the validated day of every timbreur ten days back. dayPagesFollowTheCalendar relies
		// on this: TODAY minus 10 is the last green day and TODAY minus 9 the first red one.
		for (JsonNode t : idWeb.store().list("timbreurs")) {
			((ObjectNode) t).put("jourValide", TODAY.minusDays(10).toString());
		}
		// Android's ContentService also tells the observers of descendant URIs when a URI changes;
		// Robolectric's resolver doesn't, so the provider's notice of a timbrage change is passed on
		// to the day pages' URIs (timbrages_join_fonctions/of/<timbreur>).
		final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Watches only the base join URI (notifyForDescendants is false). Each change is re-sent
		// to CONTENT_URI_OF/<id> for every timbreur in the store. With a null Handler, onChange
		// runs directly on the thread that sent the notice.
		resolver.registerContentObserver(PresenceContract.TimbragesJoinFonctions.CONTENT_URI, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				for (JsonNode t : idWeb.store().list("timbreurs")) {
					resolver.notifyChange(ContentUris.withAppendedId(PresenceContract.TimbragesJoinFonctions.CONTENT_URI_OF, t.path("id").asLong()), null);
				}
			}
		});
	}

	@After
	public void tearDown() {
		// Pauses every activity opened through open before the server it talks to is stopped.
		for (ActivityController<?> c : controllers) {
			c.pause();
		}
		idWeb.stop();
	}

	/**
	 * setup() takes the activity through create, start and resume so its views exist on return.
	 * The controller is kept for tearDown.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		final ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** As ModuleNatif.start makes it in the integrated APK. */
	static Intent launcherIntent() {
		// The component pairs the core2 package with presence's Application class. The launcher
		// test checks only the class name of the intent the launcher actually sends.
		return new Intent(Intent.ACTION_MAIN).setComponent(
				new ComponentName("ch.idinfo.android.core2", Application.class.getName()));
	}

	private Application openPresence() {
		final Application app = open(Application.class, launcherIntent());
		// fonctions stays empty until the fonctions fragment has built its buttons, so this wait
		// also covers the first data load.
		Host.waitFor(() -> app.findViewById(R.id.pager) != null && !fonctions(app).isEmpty());
		return app;
	}

	/**
	 * Returns the button labels in layout order. The list is empty when the fragment or its view
	 * is missing, so waitFor can poll before the fragment exists.
	 */
	static List<String> fonctions(FragmentActivity app) {
		final Fragment f = app.getSupportFragmentManager().findFragmentById(R.id.fonctions);
		final List<String> names = new ArrayList<>();
		if (f != null && f.getView() != null) {
			collect(f.getView(), v -> v instanceof Button, v -> names.add(((Button) v).getText().toString()));
		}
		return names;
	}

	/**
	 * Walks the tree depth-first and tests a parent before its children, so matches arrive in
	 * layout order.
	 */
	static void collect(View v, Predicate<View> which, java.util.function.Consumer<View> to) {
		if (which.test(v)) {
			to.accept(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), which, to);
			}
		}
	}

	/**
	 * Builds every row view anew from the adapter (convertView null) and reads the text of textId.
	 * The result is empty while the fragment has no view or adapter.
	 */
	static List<String> rows(ListFragment f, int textId) {
		final List<String> rows = new ArrayList<>();
		if (f.getView() != null && f.getListAdapter() != null) {
			final ListAdapter a = f.getListAdapter();
			for (int i = 0; i < a.getCount(); i++) {
				rows.add(((TextView) a.getView(i, null, f.getListView()).findViewById(textId)).getText().toString());
			}
		}
		return rows;
	}

	static TimbragesFragment page(FragmentActivity app, LocalDate jour) {
		for (Fragment f : app.getSupportFragmentManager().getFragments()) {
			// A page matches when its "jour" argument equals the start of the day in milliseconds,
			// in the default time zone. The result is null if the pager hasn't created that day's
			// page.
			if (f instanceof TimbragesFragment && f.getArguments().getLong("jour") == jour.toDateTimeAtStartOfDay().getMillis()) {
				return (TimbragesFragment) f;
			}
		}
		return null;
	}

	static List<String> timbrages(FragmentActivity app, LocalDate jour) {
		final TimbragesFragment page = page(app, jour);
		// An absent page gives an empty list rather than null, so a waitFor comparison keeps
		// polling.
		return page == null ? Collections.emptyList() : rows(page, android.R.id.text1);
	}

	/**
	 * jourHeure is the local date at h:m in the default zone. For example TODAY, 7, 30 stores the
	 * milliseconds of 07:30 today. dateMutation is the current time.
	 */
	static ObjectNode timbrage(IdWebStub idWeb, int timbreurId, LocalDate jour, int h, int m, int fonctionId) {
		return idWeb.store().add("timbrages", idWeb.mapper().createObjectNode()
				.put("dateMutation", System.currentTimeMillis()).put("timbreurId", timbreurId)
				.put("jourHeure", jour.toDateTime(new LocalTime(h, m)).getMillis()).put("fonctionId", fonctionId));
	}

	@Test
	public void launcherTapOpensPresenceAndFirstStartTakesTheUsersTimbreur() {
		final ch.idinfo.android.core2.Application launcher = open(ch.idinfo.android.core2.Application.class, null);
		final GridView grid = launcher.findViewById(ch.idinfo.android.core2.R.id.modules);
		Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
		int position = -1;
		// Checks every cell and keeps the last one labelled Présence. position stays -1 if no cell
		// has that label.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if ("Présence".equals(((TextView) grid.getAdapter().getView(i, null, grid)
					.findViewById(ch.idinfo.android.core2.R.id.text)).getText().toString())) {
				position = i;
			}
		}
		// Robolectric only records the started activity instead of launching it, so the test reads
		// the intent and opens it itself.
		grid.performItemClick(null, position, position);
		final Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Application.class.getName(), intent.getComponent().getClassName());

		final Application app = open(Application.class, intent);
		// Waits for exactly the four fonctions of the timbreur taken at first start.
		Host.waitFor(() -> app.findViewById(R.id.pager) != null && fonctions(app).size() == 4);
		assertEquals("MFA - AHS", app.getSupportActionBar().getSubtitle());
		assertEquals(Arrays.asList("Entrée", "Sortie", "Début de pause", "Fin de pause"), fonctions(app));
		assertEquals(TODAY, app.getJour());
	}

	@Test
	public void aUserWithoutTimbreurIsToldSo() {
		// Empties every timbreur's users, so the signed-in user matches none.
		for (JsonNode t : idWeb.store().list("timbreurs")) {
			((ArrayNode) t.get("users")).removeAll();
		}
		final Application app = open(Application.class, launcherIntent());
		final String msg = app.getString(R.string.MsgPasRoleTimbreur);
		Host.waitFor(() -> {
			final TextView text = app.findViewById(android.R.id.text1);
			return text != null && msg.equals(text.getText().toString());
		});
		assertEquals(null, app.findViewById(R.id.pager));
	}

	@Test
	public void goToDayWithoutTimbreurOpensNoPicker() {
		for (JsonNode t : idWeb.store().list("timbreurs")) {
			((ArrayNode) t.get("users")).removeAll();
		}
		final Application app = open(Application.class, launcherIntent());
		Host.waitFor(() -> app.findViewById(android.R.id.text1) != null);
		shadowOf(app).clickMenuItem(R.id.goto_jour);
		// This also passes when no dialog was ever shown, because null instanceof anything is
		// false.
		assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
	}

	/**
	 * Moves the calendar to the month of day (CalendarDay months are zero-based, hence the minus
	 * 1) and picks the first clickable cell showing its day number. Each DotSpan is then drawn
	 * onto a Canvas that records the paint colour of every circle. The result is the dot colours
	 * in span order, or an empty list when the day has no dot.
	 */
	static List<Integer> dots(MaterialCalendarView calendar, LocalDate day) {
		calendar.setCurrentDate(CalendarDay.from(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth()), false);
		final List<View> cells = new ArrayList<>();
		collect(calendar, v -> v instanceof TextView && v.hasOnClickListeners()
				&& ((TextView) v).getText().toString().equals(Integer.toString(day.getDayOfMonth())), cells::add);
		final CharSequence text = ((TextView) cells.get(0)).getText();
		final List<Integer> colors = new ArrayList<>();
		final Canvas canvas = new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				colors.add(paint.getColor());
			}
		};
		for (DotSpan span : ((Spanned) text).getSpans(0, text.length(), DotSpan.class)) {
			// The positions passed are arbitrary; only the paint colour reaching drawCircle is
			// recorded.
			span.drawBackground(canvas, new Paint(), 0, 20, 0, 15, 20, text, 0, text.length(), 0);
		}
		return colors;
	}

	@Test
	@Config(qualifiers = "large")
	public void dayPagesFollowTheCalendarWhoseDaysAreDecorated() {
		// Timbreur 301 is the one the first start selects, and fonction 1 shows as Entrée.
		timbrage(idWeb, 301, TODAY, 7, 30, 1);
		timbrage(idWeb, 301, TODAY.minusDays(1), 8, 15, 1);
		final Application app = openPresence();
		// The calendar is read from the layout chosen under the large qualifier set on this test.
		final MaterialCalendarView calendar = app.findViewById(R.id.calendar);
		final ViewPager pager = app.findViewById(R.id.pager);
		final int green = app.getResources().getColor(R.color.server_valid);
		final int red = app.getResources().getColor(R.color.server_invalid);

		// The day page shows the server's timbrages of the day
		Host.waitFor(() -> timbrages(app, TODAY).equals(List.of("07:30 Entrée")));
		assertEquals(CalendarDay.from(TODAY.getYear(), TODAY.getMonthOfYear() - 1, TODAY.getDayOfMonth()), calendar.getSelectedDate());

		// Green up to the validated day, red after it until today, none later
		Host.waitFor(() -> dots(calendar, TODAY).equals(List.of(red)));
		assertEquals(List.of(green), dots(calendar, TODAY.minusDays(10)));
		assertEquals(List.of(red), dots(calendar, TODAY.minusDays(9)));
		assertEquals(List.of(), dots(calendar, TODAY.plusDays(1)));

		// A tap on a day of the calendar shows its page
		final LocalDate hier = TODAY.minusDays(1);
		// Called only to move the calendar to yesterday's month, so its cell exists for the search
		// below.
		dots(calendar, hier);
		final List<View> cells = new ArrayList<>();
		collect(calendar, v -> v instanceof TextView && v.hasOnClickListeners()
				&& ((TextView) v).getText().toString().equals(Integer.toString(hier.getDayOfMonth())), cells::add);
		cells.get(0).performClick();
		assertEquals(hier, app.getJour());
		Host.waitFor(() -> timbrages(app, hier).equals(List.of("08:15 Entrée")));
		assertEquals(hier.toString("MMMM yyyy"), app.getSupportActionBar().getTitle());
		// Starting from yesterday, two pages forward is TODAY plus one day, so pages run one per
		// day in date order.
		pager.setCurrentItem(pager.getCurrentItem() + 2);
		assertEquals(TODAY.plusDays(1), app.getJour());
	}

	@Test
	public void clockInThroughAFonctionAndTheTimeDialog() {
		final Application app = openPresence();
		final List<View> buttons = new ArrayList<>();
		collect(app.getSupportFragmentManager().findFragmentById(R.id.fonctions).getView(),
				v -> v instanceof Button && ((Button) v).getText().toString().equals("Entrée"), buttons::add);
		buttons.get(0).performClick();
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
		final TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.Timbrer), shadowOf(dialog).getTitle());
		// Sets 06:45 before confirming; the timbrage sent must carry today at that time.
		dialog.updateTime(6, 45);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		final long at = TODAY.toDateTime(new LocalTime(6, 45)).getMillis();
		Host.waitFor(() -> idWeb.store().list("timbrages").size() == 1);
		final JsonNode sent = idWeb.store().list("timbrages").get(0);
		assertEquals(301, sent.path("timbreurId").asInt());
		assertEquals(1, sent.path("fonctionId").asInt());
		assertEquals(at, sent.path("jourHeure").asLong());
		Host.waitFor(() -> timbrages(app, TODAY).equals(List.of("06:45 Entrée")));

		// id_server stays null until the sync writes back the id the server gave. The cursor is
		// requeried on each poll until the first row has it.
		final Cursor c = app.getContentResolver().query(PresenceContract.Timbrages.CONTENT_URI,
				new String[]{"id_server"}, null, null, null);
		Host.waitFor(() -> {
			c.requery();
			return c.moveToFirst() && !c.isNull(0);
		});
		// The local row's server id must equal the id the store gave the posted timbrage.
		assertEquals(sent.path("id").asInt(), c.getInt(0));
		c.close();
	}

	@Test
	public void dayAndWeekHoursOfTheDayShown() {
		final LocalDate hier = TODAY.minusDays(1);
		// Yesterday from 08:00 entry to 17:00 exit is 9:00 of presence. The pause from 12:00
		// (fonction 3) to 12:30 (fonction 4) leaves 8:30 of work.
		timbrage(idWeb, 301, hier, 8, 0, 1);
		timbrage(idWeb, 301, hier, 12, 0, 3);
		timbrage(idWeb, 301, hier, 12, 30, 4);
		timbrage(idWeb, 301, hier, 17, 0, 2);
		// The timbrages below are added after opening and are only fetched when the picker moves
		// to yesterday.
		final Application app = openPresence();
		// Another day of the week, and the week before
		if (hier.getDayOfWeek() > 1) {
			timbrage(idWeb, 301, hier.minusDays(1), 9, 0, 1);
			timbrage(idWeb, 301, hier.minusDays(1), 10, 15, 2);
		}
		// The Sunday before yesterday's week holds 9 hours that must stay out of the week total.
		timbrage(idWeb, 301, hier.withDayOfWeek(1).minusDays(1), 9, 0, 1);
		timbrage(idWeb, 301, hier.withDayOfWeek(1).minusDays(1), 18, 0, 2);

		shadowOf(app).clickMenuItem(R.id.goto_jour);
		final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based.
		picker.updateDate(hier.getYear(), hier.getMonthOfYear() - 1, hier.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> hier.equals(app.getJour()));

		final String semaine = hier.getDayOfWeek() > 1 ? "Semaine : présence 10:15, travail 09:45" : "Semaine : présence 09:00, travail 08:30";
		final TextView heures = app.findViewById(R.id.heures);
		Host.waitFor(() -> ("Jour : présence 09:00, travail 08:30\n" + semaine).equals(heures.getText().toString()));

		// A broken entry/exit sequence shows instead of the hours, and hides the week
		timbrage(idWeb, 301, hier, 18, 0, 2);
		final ViewPager pager = app.findViewById(R.id.pager);
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		pager.setCurrentItem(pager.getCurrentItem() - 1);
		Host.waitFor(() -> app.getString(R.string.JourSequenceEntreeSortieNonRespectee).equals(heures.getText().toString()));
	}

	@Test
	public void countersOfTheTimbreur() {
		final Application app = openPresence();
		shadowOf(app).clickMenuItem(R.id.show_compteur);
		// The menu item only records the started intent, which the test then opens as
		// CompteursActivity.
		final CompteursActivity compteurs = open(CompteursActivity.class, shadowOf(app).getNextStartedActivity());
		final ListFragment list = (ListFragment) compteurs.getSupportFragmentManager().findFragmentById(android.R.id.content);
		Host.waitFor(() -> rows(list, android.R.id.text2).size() == 2);
		assertEquals(List.of("Heures supplémentaires", "Vacances"), rows(list, android.R.id.text2));
		// Each text1 value belongs to the text2 label at the same position.
		assertEquals(List.of("03:30 au 30.11.2026", "28:00"), rows(list, android.R.id.text1));
		assertEquals("MFA - AHS", compteurs.getSupportActionBar().getSubtitle().toString());
	}

	@Test
	public void changeOfTimbreur() {
		final Application app = openPresence();
		shadowOf(app).clickMenuItem(R.id.select_timbreur);
		// The same request intent is used to open the selection and to deliver its result back.
		final Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
		final TimbreurSelectionActivity selection = open(TimbreurSelectionActivity.class, request);
		final ListFragment list = (ListFragment) selection.getSupportFragmentManager().findFragmentById(android.R.id.content);
		Host.waitFor(() -> rows(list, android.R.id.text1).equals(List.of("Bovet Luc", "Favre Marie")));
		final ListView listView = list.getListView();
		// Taps the first row, Bovet Luc, which must finish the selection with a result.
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
		assertTrue(selection.isFinishing());

		// Robolectric doesn't return results between activities, so the selection's code and
		// intent are handed to app by hand.
		shadowOf(app).receiveResult(request, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
		assertEquals("LBO - AHV", app.getSupportActionBar().getSubtitle());
		Host.waitFor(() -> fonctions(app).equals(List.of("Entrée", "Sortie")));
		assertEquals(302, app.getTimbreurId());
	}
}
