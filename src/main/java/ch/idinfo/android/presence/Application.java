/*
 * Main screen of the presence app: it picks the current timbreur from the content provider, syncs
 * with the server in background AsyncTasks and shows one day per ViewPager page, with a month
 * calendar when the layout has one. onCreateSuccess calls initTimbreur; if no timbreur is stored,
 * syncFirstTime downloads them and retries, otherwise the UI is built at once. The calendar, the
 * date picker, the menu and a timbreur change all move the pager through setJour, and
 * onPageSelected then updates the title, the calendar selection, the fonctions visibility and the
 * hours. mTimbreurId, mTimbreurJourValide and mFonctionId are shared by the decorators, the
 * callbacks and the background tasks, and onFonctionClicked must set mFonctionId before onTimbrage
 * can record anything.
 */
package ch.idinfo.android.presence;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import ch.idinfo.android.lib.authenticator.AbstractSecuredAppCompatActivity;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.lib.ui.fragment.SimpleTextFragment;
import ch.idinfo.android.presence.compteur.CompteursActivity;
import ch.idinfo.android.presence.compteur.HeuresFragment;
import ch.idinfo.android.presence.provider.IdWebRestSync;
import ch.idinfo.android.presence.provider.PresenceContract;
import ch.idinfo.android.presence.timbrage.FonctionsFragment;
import ch.idinfo.android.presence.timbrage.TimbragesFragment;
import ch.idinfo.android.presence.timbrage.TimbrerDialogFragment;
import ch.idinfo.android.presence.timbrage.TimbreurSelectionActivity;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Days are pager positions counted from C.DATE_START, and each page shows that day's timbrages.
 */
public class Application extends AbstractSecuredAppCompatActivity
    implements FonctionsFragment.Callbacks,
               TimbrerDialogFragment.Callbacks,
               DatePickerDialog.OnDateSetListener,
               OnDateSelectedListener,
               ViewPager.OnPageChangeListener,
               OnMonthChangedListener {
	private ActionBar mActionBar;
	private MaterialCalendarView mCalendar;
	private HeuresFragment mHeuresFragment;
	private ViewPager mPager;
	private FonctionsFragment mFonctionsFragment;

	private int mTimbreurId;
	/**
	 * Days up to and including this date are drawn as valid, and days after it but not after today
	 * as still timbrable; it can be null when fetchJourValide is cancelled.
	 */
	private LocalDate mTimbreurJourValide;
	/**
	 * Set by onFonctionClicked and kept across recreation through the "fonctionId" bundle key; 0
	 * means no fonction was chosen.
	 */
	private int mFonctionId;
	/** Captured once, so a recreated activity does not wrap its own earlier handler. */
	private static final Thread.UncaughtExceptionHandler PREVIOUS_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	protected void onCreateSuccess(Bundle savedInstanceState) {
		// Replaces the handler for every thread in the process. Uncaught exceptions are logged
		// here, then passed on to the default handler found when this class loaded.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.e("Presence", "uncaught exception", ex);
				if (PREVIOUS_HANDLER != null) {
					PREVIOUS_HANDLER.uncaughtException(thread, ex);
				}
			}
		});

		// Runs before initTimbreur, so every IdWebRestSync started below uses the account's server
		// and credentials.
		AuthUtils.initServerUriAndCredentialsFromAccount(this, mAccount);
		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayUseLogoEnabled(true);
			mActionBar.setLogo(R.mipmap.icon_presence);
		}

		// A false result means no timbreur row exists locally, so the first download runs behind a
		// blocking dialog and builds the UI only when it finishes.
		if (!initTimbreur()) {
			syncFirstTime();
		} else {
			// On recreation only the chosen fonction is restored; the quiet server refresh runs
			// only on a fresh start.
			if (savedInstanceState != null) {
				mFonctionId = savedInstanceState.getInt("fonctionId");
			} else {
				syncQuiet();
			}
			setContentView();
		}
	}

	/**
	 * Récupère les informations requises sur le timbreur choisi et initialise l'UI avec elles.
	 *
	 * @return <code>true</code> si au moins un timbreur est disponible sinon <code>false</code>.
	 */
	private boolean initTimbreur() {
		// Columns are read by index below (0 id, 1 jour valide, 2 name, 3 company), so the order
		// matters in both branches; phones in portrait use the short "abrege" name.
		String array[] = Screens.isPhone(this)
			? new String[]{
			"_id",
			"jour_valide",
			Screens.isPortait(this)
				? "abrege"
				: "nom_affiche",
			"societe_abrege",
		}
			: new String[]{
			"_id",
			"jour_valide",
			"nom_affiche",
			"societe_nom",
		};
		// Sorting by "current desc" puts the current timbreur's row first, and only that row is
		// read.
		Cursor c = getContentResolver().query(PresenceContract.Timbreurs.CONTENT_URI, array, null, null,
			"current desc");
		try {
			if (c != null && c.moveToFirst()) {
				mTimbreurId = c.getInt(0);
				// When the column is null, this value is only provisional and fetchJourValide
				// replaces it from the server.
				mTimbreurJourValide = new LocalDate(c.getLong(1));
				if (c.isNull(1)) {
					fetchJourValide();
				}
				mActionBar.setSubtitle(c.getString(2) + " - " + c.getString(3));
				setTitle(LocalDate.now());
			} else {
				return false;
			}
		} finally {
			DbUtils.close(c);
		}

		// Fonctions for this timbreur are fetched in the background; failures are only logged, so
		// the screen still opens offline.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					new IdWebRestSync(Application.this, this).fonctionsFor(mTimbreurId);
				} catch (Throwable t) {
					Log.e("Presence", "Error during sync fonctions for " + mTimbreurId, t);
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return true;
	}

	private void syncFirstTime() {
		// The dialog cannot be cancelled, so the user waits until the download ends or fails.
		new AsyncTask<Void, Void, Throwable>() {
			private final ProgressDialog mWaitingDlg = new ProgressDialog(Application.this);

			@Override
			protected void onPreExecute() {
				mWaitingDlg.setTitle(getString(R.string.TelechargementTimbreur));
				mWaitingDlg.setMessage(getString(R.string.MsgTelechargementTimbreurPatienter));
				mWaitingDlg.setCancelable(false);
				mWaitingDlg.show();
			}

			@Override
			protected Throwable doInBackground(Void... params) {
				try {
					new IdWebRestSync(Application.this, this).timbreursForMe();
				} catch (Throwable t) {
					// A cancelled task returns null, which onPostExecute would read as success.
					if (!isCancelled()) {
						Log.e("Presence", "Error during sync first time timbreurs", t);
						return t;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Throwable t) {
				if (mWaitingDlg.isShowing()) {
					mWaitingDlg.dismiss();
				}
				if (t != null) {
					SimpleMessageDialogFragment.newInstanceForError(t).show(getSupportFragmentManager(), null);
				} else if (!initTimbreur()) {
					getSupportFragmentManager()
						.beginTransaction()
						.replace(android.R.id.content, SimpleTextFragment.newInstance(getString(R.string.MsgPasRoleTimbreur)))
						.commit();
				} else {
					setContentView();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void syncQuiet() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					new IdWebRestSync(Application.this, this).timbreursForMe();
				} catch (Throwable t) {
					Log.e("Presence", "Error during sync quiet timbreurs", t);
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Asks the server for the timbreur's validated day, then shows or hides the fonctions for the
	 * current page and redraws the calendar dots.
	 */
	private void fetchJourValide() {
		new AsyncTask<Void, Void, LocalDate>() {
			@Override
			protected LocalDate doInBackground(Void... params) {
				try {
					return new IdWebRestSync(Application.this, this).jourValideFor(mTimbreurId);
				} catch (Throwable t) {
					if (!isCancelled()) {
						Log.e("Presence", "Error during syncing jour validé for " + mTimbreurId, t);
						// On a server error the known date is kept, so the UI does not change.
						return mTimbreurJourValide;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(LocalDate jourValide) {
				mTimbreurJourValide = jourValide;
				// Fonctions show only when the current page's day is after the validated day; with
				// jour valide on the 5th, a page on the 8th shows them and a page on the 5th hides
				// them.
				setFonctionsHidden(!getJour().isAfter(mTimbreurJourValide));
				if (mCalendar != null) {
					mCalendar.invalidateDecorators();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The calendar may be absent from the layout, hence the null checks, while the pager and both
	 * fragments are read directly.
	 */
	private void setContentView() {
		setContentView(R.layout.activity_presence);
		mCalendar = findViewById(R.id.calendar);
		mPager = findViewById(R.id.pager);

		mFonctionsFragment = (FonctionsFragment) getSupportFragmentManager().findFragmentById(R.id.fonctions);
		mHeuresFragment = (HeuresFragment) getSupportFragmentManager().findFragmentById(R.id.heures);

		if (mCalendar != null) {
			mCalendar.setTopbarVisible(false);
			mCalendar.addDecorator(new JourValideDecorator());
			mCalendar.addDecorator(new JourTimbrableDecorator());
			mCalendar.setOnDateChangedListener(this);
			mCalendar.setOnMonthChangedListener(this);
		}

		mPager.setAdapter(new PagerAdapter());
		mPager.addOnPageChangeListener(this);

		// Opening on today triggers onPageSelected, which sets the title, fonctions and hours for
		// the first page.
		setJour(LocalDate.now());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_presence, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.goto_jour) {
			if (mPager == null) {
				return true;
			}
			// Starts the picker on the day of the current page.
			LocalDate d = toJour(mPager.getCurrentItem());
			new DatePickerDialog(
				this,
				this,
				d.getYear(),
				// DatePickerDialog.onDateSet retourne un mois de 0 à 11
				d.getMonthOfYear() - 1,
				d.getDayOfMonth()
			).show();
			return true;
		} else if (id == R.id.show_compteur) {
			startActivity(
				new Intent(this, CompteursActivity.class)
					.putExtra("subtitle", mActionBar.getSubtitle())
					.putExtra("timbreurId", mTimbreurId)
			);
			return true;
		} else if (id == R.id.select_timbreur) {
			// Request code 1 is the one onActivityResult checks for.
			startActivityForResult(
				new Intent(this, TimbreurSelectionActivity.class),
				1
			);
			return true;
		}

		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("fonctionId", mFonctionId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			initTimbreur();
			// The day is read before the adapter is replaced, so the new timbreur opens on the
			// same day.
			LocalDate currentJour = toJour(mPager.getCurrentItem());
			// A new adapter rebuilds every page, so no fragment keeps showing the previous
			// timbreur's timbrages.
			mPager.setAdapter(new PagerAdapter());
			setJour(currentJour);
			// Loader 0 of the fonctions fragment is restarted so it lists the new timbreur's
			// fonctions.
			mFonctionsFragment.getLoaderManager().restartLoader(
				0,
				null,
				mFonctionsFragment
			);

			if (mCalendar != null) {
				mCalendar.invalidateDecorators();
			}
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The picker's month is 0 to 11 while LocalDate uses 1 to 12.
		setJour(new LocalDate(year, monthOfYear + 1, dayOfMonth));
	}

	@Override
	public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
		if (selected) {
			setJour(toJour(date));
		}
	}

	@Override
	public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
		// Only the title follows month paging; the selected day and pager page stay as they are.
		setTitle(toJour(date));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(final int position) {
		final LocalDate jour = toJour(position);

		setTitle(jour);

		if (mCalendar != null) {
			// CalendarDay months are 0 to 11, hence the minus one, matched by the plus one in
			// toJour(CalendarDay).
			mCalendar.setSelectedDate(CalendarDay.from(jour.getYear(), jour.getMonthOfYear() - 1, jour.getDayOfMonth()));
			mCalendar.setCurrentDate(mCalendar.getSelectedDate(), false);
		}

		// Gérer le timbrable/accessible des jours
		final LocalDate today = LocalDate.now();
		if (jour.isEqual(today)) {
			setFonctionsHidden(false);
		} else if (jour.isBefore(today) && jour.isAfter(mTimbreurJourValide)) {
			fetchJourValide();
		} else {
			setFonctionsHidden(true);
		}

		// Synchronisation des heures de travail
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					new IdWebRestSync(Application.this, this).heuresJourSemaineFor(mTimbreurId, jour);
				} catch (Throwable t) {
					if (!isCancelled()) {
						Log.e("Presence", "Error during syncing heures of jour and semaine for " + mTimbreurId + '/' + jour, t);
					}
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Loaders 1 and 2 are restarted at once, without waiting for the sync above to finish.
		mHeuresFragment.getLoaderManager().restartLoader(1, null, mHeuresFragment);
		mHeuresFragment.getLoaderManager().restartLoader(2, null, mHeuresFragment);
	}

	@Override
	public void onFonctionClicked(int fonctionId) {
		mFonctionId = fonctionId;
		TimbrerDialogFragment.newInstance().show(getSupportFragmentManager(), null);
	}

	@Override
	public void onTimbrage(LocalTime heure) {
		// No fonction was chosen, so nothing is stored or sent.
		if (mFonctionId == 0) {
			SimpleMessageDialogFragment.newInstance("Timbrer...", "Fonction non reconnue").show(getSupportFragmentManager(), null);
			return;
		}

		// The timbrage time combines the pager's current day with the picked hour, stored as Unix
		// time.
		final LocalDate jour = toJour(mPager.getCurrentItem());
		final ContentValues values = new ContentValues(3);

		values.put("timbreur_id", mTimbreurId);
		values.put("jour_heure", DbUtils.toUnixTime(jour.toDateTime(heure)));
		values.put("fonction_id", mFonctionId);

		// The row is written locally first, so it stays stored even when the upload below fails.
		getContentResolver().insert(PresenceContract.Timbrages.CONTENT_URI, values);

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				final IdWebRestSync sync = new IdWebRestSync(Application.this, this);
				// An upload failure returns a message for a toast and skips the hours refresh; an
				// hours failure is only logged.
				try {
					sync.timbragesUp();
				} catch (Throwable t) {
					if (!isCancelled()) {
						Log.e("Presence", "Error during sending timbrages", t);
						return getString(
							R.string.MsgErreurDurantEnvoiX0, SimpleMessageDialogFragment.message(t));
					}
				}

				try {
					sync.heuresJourSemaineFor(mTimbreurId, jour);
				} catch (Throwable t) {
					if (!isCancelled()) {
						Log.e("Presence", "Error during syncing heures of jour and semaine for " + mTimbreurId + '/' + jour, t);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(String errMessage) {
				if (errMessage != null) {
					Toast.makeText(Application.this, errMessage, Toast.LENGTH_LONG).show();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public int getTimbreurId() {
		return mTimbreurId;
	}

	public LocalDate getTimbreurJourValide() {
		return mTimbreurJourValide;
	}

	private void setTitle(final LocalDate jour) {
		// Phones show the day (short in portrait, full in landscape) and larger screens show month
		// and year.
		if (Screens.isPhone(this)) {
			if (Screens.isPortait(this)) {
				// e.g. VEN 18 JAN
				mActionBar.setTitle(jour.toString("EEE dd MMM"));
			} else {
				// e.g. VENDREDI 18 JANVIER 2013
				mActionBar.setTitle(jour.toString("EEEE dd MMMM yyyy"));
			}
		} else {
			// e.g. JANVIER 2013
			mActionBar.setTitle(jour.toString("MMMM yyyy"));
		}
	}

	public LocalDate getJour() {
		// Returns today until the pager exists, that is before setContentView has run.
		return mPager == null
			? LocalDate.now()
			: toJour(mPager.getCurrentItem());
	}

	private void setJour(final LocalDate d) {
		// A day n days after C.DATE_START becomes position n, so a day 10 days later opens page
		// 10.
		mPager.setCurrentItem(Days.daysBetween(C.DATE_START, d).getDays());
	}

	private void setFonctionsHidden(boolean hidden) {
		// A transaction is committed only when the visibility really changes, so repeated calls do
		// not replay the slide animation.
		if (mFonctionsFragment.isHidden() != hidden) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
			if (hidden) {
				transaction.hide(mFonctionsFragment);
			} else {
				transaction.show(mFonctionsFragment);
			}
			transaction.commit();
		}
	}

	private static LocalDate toJour(final int position) {
		return C.DATE_START.plusDays(position);
	}

	private static LocalDate toJour(CalendarDay date) {
		return new LocalDate(date.getYear(), date.getMonth() + 1, date.getDay());
	}

	private class PagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Positions 0 to count minus one run from C.DATE_START to 30 December 9999, since
		 * daysBetween excludes its end date.
		 */
		private final int mCount = Days.daysBetween(C.DATE_START, new LocalDate(9999, 12, 31)).getDays();

		public PagerAdapter() {
			super(Application.this.getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets the start of its day in the default time zone, in milliseconds.
			return TimbragesFragment.newInstance(toJour(position).toDateTimeAtStartOfDay().getMillis());
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Phones in portrait use a two-digit year to save width.
			return Screens.isPhonePortait(Application.this)
				// e.g. 01.01.13
				? toJour(position).toString("dd.MM.yy")
				// e.g. 01.01.2013
				: toJour(position).toString("dd.MM.yyyy");
		}
	}

	private class JourTimbrableDecorator implements DayViewDecorator {
		@Override
		public boolean shouldDecorate(CalendarDay day) {
			// Marks days up to today that are after the validated day; with jour valide on the 5th
			// and today the 10th, the 6th to the 10th get this dot.
			return !day.isAfter(CalendarDay.today())
				&& toJour(day).isAfter(mTimbreurJourValide);
		}

		@Override
		public void decorate(DayViewFacade view) {
			view.addSpan(new DotSpan(5, getResources().getColor(R.color.server_invalid)));
		}
	}

	private class JourValideDecorator implements DayViewDecorator {
		@Override
		public boolean shouldDecorate(CalendarDay day) {
			// Marks every day up to and including the validated day, so this set never overlaps
			// the timbrable one.
			return !toJour(day).isAfter(mTimbreurJourValide);
		}

		@Override
		public void decorate(DayViewFacade view) {
			view.addSpan(new DotSpan(5, getResources().getColor(R.color.server_valid)));
		}
	}
}
