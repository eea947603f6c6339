/*
 * Main secured activity of the app. Once creation succeeds, it sets the Joda-Time zone provider
 * property and installs a logging uncaught-exception handler. It then either builds a tabbed pager
 * of lists or runs a blocking first synchronisation and builds the pager afterwards. Selections
 * from the list fragments either fill a detail container in two-pane layouts or open separate
 * activities. Child-activity results drive a start-up chain: incomplete bons, then the current
 * article unique, then warnings about disabled master sync and unsent bons. Printing runs from a
 * bon selection through a confirmation dialog and a tickets directory to a cached BonPrintAdapter,
 * and print errors reopen a retry dialog.
 */
package ch.idinfo.android.work;

import android.Manifest;
import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import ch.idinfo.android.lib.authenticator.AbstractSecuredAppCompatActivity;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.jodatime.FastDateTimeZoneProvider;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.sync.ContentValuesBuilder;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.work.bon.BonCompleteListFragment;
import ch.idinfo.android.work.bon.BonDetailActivity;
import ch.idinfo.android.work.bon.BonNotCompleteListActivity;
import ch.idinfo.android.work.bon.BonPrintAdapter;
import ch.idinfo.android.work.client.ClientDetailActivity;
import ch.idinfo.android.work.client.ClientDetailFragment;
import ch.idinfo.android.work.client.ClientListFragment;
import ch.idinfo.android.work.ordre.ArticleUniqueSelectionActivity;
import ch.idinfo.android.work.ordre.OrdreDetailActivity;
import ch.idinfo.android.work.ordre.OrdreDetailFragment;
import ch.idinfo.android.work.ordre.OrdreListFragment;
import ch.idinfo.android.work.provider.IdWebRestSync;
import ch.idinfo.android.work.provider.WorkContract;

/**
 * Acts as the callback target for every list fragment and for the message dialogs. Request codes
 * 1, 2, 5 and 6 and dialog ids 3 and 4 tie the started activities and dialogs back to
 * onActivityResult, onPositive and onNeutral.
 */
public class Application extends AbstractSecuredAppCompatActivity implements
    ViewPager.OnPageChangeListener,
    ClientListFragment.Callbacks,
    OrdreListFragment.Callbacks,
    BonCompleteListFragment.Callbacks,
    SimpleMessageDialogFragment.Callbacks {

    /**
     * Stays null until setContentView() runs, which does not happen while the first sync is
     * pending; onStop checks for that.
     */
    private ViewPager mPager;
    /**
     * True only when the layout holds an R.id.detail container, meaning lists and details are
     * shown side by side.
     */
    private boolean mTwoPane;
    // Print
    private String mBonNumero;
    /**
     * Set by onBonSelected and read only when onPrintSend builds a new adapter, so it must be set
     * before the first print of a bon.
     */
    private Integer mBonId;
    /**
     * Reused across retries of the same bon; setting it to null forces onPrintSend to build a new
     * adapter with the current bon id and tickets directory.
     */
    private BonPrintAdapter mPrintAdapter;
    // First sync
    private AsyncTask<Void, Void, Throwable> mFirstSyncTask;
    /**
     * Kept in a field so onDestroy can close the waiting dialog even though the task itself owns
     * it.
     */
    private ProgressDialog mFirstSyncDlg;
    /** Captured once, so a recreated activity does not wrap its own earlier handler. */
    private static final Thread.UncaughtExceptionHandler PREVIOUS_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    public Application() {
    }

    @Override
    protected String[] getPermissions() {
        // From API 33, notification posting needs a runtime permission; on older versions null is
        // returned and no permission is requested here.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.POST_NOTIFICATIONS};
        }
        return null;
    }

    @Override
    protected void onCreateSuccess(Bundle savedInstanceState) {
        // Joda-Time
        System.setProperty(
            "org.joda.time.DateTimeZone.Provider",
            FastDateTimeZoneProvider.class.getName()
        );
        // Handler d'exception non catché
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Logs with the app tag, then hands over to the handler captured before, so the
                // platform's crash behaviour is kept.
                Log.e("Work", "uncaught exception", ex);
                if (PREVIOUS_HANDLER != null) {
                    PREVIOUS_HANDLER.uncaughtException(thread, ex);
                }
            }
        });
        // Init Constant
        AuthUtils.initServerUriAndCredentialsFromAccount(this, mAccount);
        // Synchro automatique du compte
        if (!ContentResolver.getSyncAutomatically(mAccount, WorkContract.AUTHORITY)) {
            Log.e("Work", "Sync automatically isn't enabled. User has disabled it from Accounts & sync?");
            // Re-enabled on every launch, so turning off automatic sync for this account in the
            // system settings does not stick.
            ContentResolver.setSyncAutomatically(mAccount, WorkContract.AUTHORITY, true);
        }
        // Initialisation des constantes ou synchro premier lancement
        if (savedInstanceState == null) {
            // A true result goes straight to the UI; a false one leads to the blocking first sync
            // in the else branch. The same test is repeated for recreated activities below.
            if (C.onInit(this)) {
                setTitle();
                setContentView();
                // not started from a notification
                if (getIntent().getData() == null) {
                    // Synchronisation silencieuse à chaque démarrage de l'application
                    syncQuiet();
                    // Starting the incomplete-bon list with request code 1 defers the article
                    // selection and the warnings to onActivityResult.
                    if (C.atLeastOneBonNotComplete(this)) {
                        // Les bons non-complets
                        startActivityForResult(new Intent(this, BonNotCompleteListActivity.class),
                            1);
                    } else {
                        // L'article en cours
                        if (!(C.isArticleUniqueRessource() && atLeastOneArticleUnique() && selectArticleUnique())) {
                            // On informe une fois à chaque démarrage de l'app que la synchro auto est désactivée
                            if (!ContentResolver.getMasterSyncAutomatically()) {
                                // Reached only when no article-unique selection was started. When
                                // one was, the short-circuit skips these warnings, and
                                // onActivityResult shows them once request 2 returns.
                                MasterSyncAutomaticallyDisableDialogFragment.newInstance()
                                    .show(getSupportFragmentManager(), null);
                            }
                            // On informe une fois à chaque démarrage de l'app que des bons ne sont pas transmis
                            if (C.atLeastOneBonNotSend(this)) {
                                showBonNotSendError();
                            }
                        }
                    }
                }
            } else {
                // Fetch settings
                setTitle(getString(R.string.Preparation));
                // Get the core data from id.web
                syncFirstTime();
            }
        } else if (C.onInit(this)) {
            // Restores the title saved by onSaveInstanceState, so a rotation keeps the current
            // article without querying it again.
            setTitle(savedInstanceState.getCharSequence("title"));
            setContentView();
        } else {
            // The first sync had not completed when the activity was recreated
            setTitle(getString(R.string.Preparation));
            // The previous instance cancelled its task in onDestroy, so the sync starts over here.
            syncFirstTime();
        }
    }

    private void setContentView() {
        setContentView(R.layout.activity_work);
        // Est-on en mode Two-Pane sur une tablette Landscape ou sur un Desktop
        mTwoPane = findViewById(R.id.detail) != null;
        // Setup pager view
        SharedPreferences prefs = getSharedPreferences("gui.prefs", MODE_PRIVATE);
        // Layouts differ in whether they contain R.id.detail, so the pager is set up after the
        // view is inflated.
        mPager = (ViewPager) findViewById(R.id.pager);
        // A new adapter per call; the fragment manager keeps existing page fragments by tag.
        mPager.setAdapter(new ApplicationPagerAdapter());
        // An intent with data means the app was opened from a notification, so the order list is
        // shown: page 0 in orders-only mode, page 2 otherwise.
        if (getIntent().getData() != null) {
            mPager.setCurrentItem(C.issOrdreOnly() ? 0 : 2);
        } else {
            // Restores the page saved in onStop, defaulting to 0. ViewPager clamps an out-of-range
            // value, such as 3 saved before switching to the two-page mode, to the last page.
            mPager.setCurrentItem(prefs.getInt("currentApplication", 0));
        }
        // onPageSelected only refreshes the detail pane, so it is registered only in two-pane
        // mode.
        if (mTwoPane) {
            mPager.addOnPageChangeListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_work, menu);
        // The item is inflated for every mode and hidden when article-unique selection does not
        // apply.
        if (!C.isArticleUniqueRessource()) {
            menu.findItem(R.id.select_article_unique).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The incomplete-bon list is started without a request code here, so returning from it
        // does not trigger the start-up chain.
        if (id == R.id.complete_bon) {
            startActivity(new Intent(this, BonNotCompleteListActivity.class));
            return true;
        }
        if (id == R.id.select_article_unique) {
            // selectArticleUnique() always returns true, which marks the menu event as handled.
            return selectArticleUnique();
        }
        // Returning false lets unknown items fall through to the default handling.
        return false;
    }

    private void syncFirstTime() {
        // Kept so onDestroy can cancel it. Each run creates its own ProgressDialog bound to this
        // activity instance.
        mFirstSyncTask = new CompatAsyncTask<Void, Void, Throwable>() {
            private final ProgressDialog mWaitingDlg = new ProgressDialog(Application.this);

            @Override
            protected void onPreExecute() {
                // Affiche un message d'attente
                mWaitingDlg.setTitle(getString(R.string.PreparationDuSysteme));
                mWaitingDlg.setMessage(getString(R.string.MsgPreparationSystemePatienter));
                mWaitingDlg.setCancelable(false);
                mWaitingDlg.show();
                // Published after show() so onDestroy can dismiss the dialog that is actually on
                // screen.
                mFirstSyncDlg = mWaitingDlg;
            }

            @Override
            protected Throwable doInBackground(Void... args) {
                try {
                    new IdWebRestSync(Application.this, this).coreData();
                } catch (Throwable e) {
                    // An exception raised after cancellation, usually from the interrupt sent by
                    // onDestroy, is neither logged nor reported; null is returned instead.
                    if (!isCancelled()) {
                        Log.e("Work", "Error during sync first time core data", e);
                        return e;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Throwable thrown) {
                // Dismissed only when still showing, because onDestroy may already have closed it.
                if (mWaitingDlg.isShowing()) {
                    mWaitingDlg.dismiss();
                }
                if (thrown != null) {
                    // Informe l'utilisateur que l'appli ne peut pas s'exécuter
                    SimpleMessageDialogFragment.newInstanceForError(thrown).show(getSupportFragmentManager(), null);
                } else {
                    // If the sync succeeded but the check still fails, the title stays on the
                    // preparation text and no pager is built.
                    if (C.onInit(Application.this)) {
                        setTitle();
                        setContentView();
                        // Unlike a normal start, the incomplete-bon step is skipped. The warnings
                        // still appear if the selection returns through request code 2.
                        if (C.isArticleUniqueRessource() && atLeastOneArticleUnique()) {
                            selectArticleUnique();
                        }
                    }
                }
            }
        }.executeOnExecutor();
    }

    private void syncQuiet() {
        // Runs in the background without a dialog and is not kept in a field, so onDestroy does
        // not cancel it. Any failure is only logged.
        new CompatAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                try {
                    new IdWebRestSync(Application.this, this).coreData();
                } catch (Throwable e) {
                    Log.e("Work", "Error during sync quiet core data", e);
                }
                return null;
            }
        }.executeOnExecutor();
    }

    private boolean atLeastOneArticleUnique() {
        // Only _ID is projected because the result is used just for its row count.
        Cursor cursor = getContentResolver().query(
            WorkContract.ArticlesUniques.CONTENT_URI,
            new String[]{BaseColumns._ID},
            null, null, null
        );
        try {
            // The finally block closes the cursor on both the return path and the exception path.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    private boolean selectArticleUnique() {
        // Request code 2. The current title is passed along so the selection screen can show it.
        startActivityForResult(
            new Intent(this, ArticleUniqueSelectionActivity.class)
                .putExtra("title", getTitle()),
            2
        );
        // The return value is used only by onOptionsItemSelected.
        return true; // Utilisé comme valeur de sortie de onOptionsItemSelected(MenuItem)
    }

    private void showBonNotSendError() {
        // Shown as a plain message without a dialog id, so its buttons trigger no print action.
        SimpleMessageDialogFragment.newInstance(
            getString(R.string.ProblemeDeSynchro),
            getString(R.string.MsgBonsPasTransmisContactezAdministrateur)
        ).show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateSuccess when the activity is recreated after the first sync.
        outState.putCharSequence("title", getTitle());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A first sync still running is started again by the recreated activity
        if (mFirstSyncTask != null) {
            // cancel(true) also interrupts the background thread; the recreated activity starts a
            // new sync.
            mFirstSyncTask.cancel(true);
        }
        // Without this, the ProgressDialog would outlive its window when the activity is destroyed
        // mid-sync.
        if (mFirstSyncDlg != null && mFirstSyncDlg.isShowing()) {
            mFirstSyncDlg.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // mPager is null when the activity stops before the first sync has built the UI.
        if (mPager != null) {
            // commit() writes synchronously, so the page is stored before the process may be
            // killed.
            getSharedPreferences("gui.prefs", MODE_PRIVATE)
                .edit()
                .putInt("currentApplication", mPager.getCurrentItem())
                .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Decides whether the disabled-sync and unsent-bon warnings follow the returning activity.
        boolean showError = false;
        // Any result of the incomplete-bon list, including a cancel, moves on to article selection
        // when it applies. The warnings are then postponed again until request 2 returns.
        if (requestCode == 1) {
            if (C.isArticleUniqueRessource() && atLeastOneArticleUnique()) {
                selectArticleUnique();
            } else {
                showError = true;
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // Refreshes the title so it shows the newly chosen current article. A cancelled
            // selection (request 2 without RESULT_OK) falls through to the final else, which shows
            // the warnings but keeps the old title.
            setTitle();
            showError = true;
        } else if (requestCode == 6) {
            // Back from the print service configuration
            onPrintSend(TicketsDir.getTicketsDir(this));
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            // From print
            TicketsDir.setTicketsDir(this, data.getData());
            // Stores the directory tree the user picked, then prints. A cancelled picker reaches
            // the final else and shows the warnings instead.
            onPrintSend(TicketsDir.getTicketsDir(this));
        } else {
            // Also covers every request started without a listed code and every unsuccessful
            // result.
            showError = true;
        }
        // Global synch auto off and bon not complet and article unique
        if (showError) {
            // On informe une fois à chaque démarrage de l'app que la synchro auto est désactivée
            if (!ContentResolver.getMasterSyncAutomatically()) {
                // Shown with a null tag, so repeated results can stack several copies of this
                // dialog.
                MasterSyncAutomaticallyDisableDialogFragment.newInstance().show(getSupportFragmentManager(), null);
            }
            // On informe une fois à chaque démarrage de l'app que des bons ne sont pas transmis
            if (C.atLeastOneBonNotSend(this)) {
                showBonNotSendError();
            }
        }
    }

    /**
     * Public static, so the fragment manager can recreate it after a configuration change.
     */
    public static class MasterSyncAutomaticallyDisableDialogFragment extends DialogFragment {

        public static MasterSyncAutomaticallyDisableDialogFragment newInstance() {
            return new MasterSyncAutomaticallyDisableDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Not cancelable, so the user has to choose between opening the system sync settings
            // and continuing; the negative button only dismisses the dialog.
            return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.SynchroAutoDesactivee)
                .setMessage(R.string.LaSynchronisationAutoEstDesactiveeVoulezVousLActiver)
                .setCancelable(false)
                .setPositiveButton(
                    R.string.OuvrirLesParametres,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
                        }
                    }
                ).setNegativeButton(
                    R.string.Continuer,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
                ).create();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing
    }

    @Override
    public void onPageSelected(int position) {
        // "android:switcher:<pagerId>:<position>" is the tag FragmentPagerAdapter gives each page
        // fragment, so the list on the new page is found without holding references to it.
        ListFragment listFragment = (ListFragment) getSupportFragmentManager()
            .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        // A checked position exists only in single-choice mode, which finishUpdate enables in
        // two-pane layouts.
        int selectedItemPosition = listFragment.getListView().getCheckedItemPosition();
        if (selectedItemPosition == ListView.INVALID_POSITION) {
            // With nothing checked, the detail left over from the previous page is removed, so the
            // detail never refers to a list that is not visible.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.detail);
            if (fragment != null) {
                // Nothing selected: remove the detail fragment
                getSupportFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
            }
        } else {
            // The list adapter is cast to CursorAdapter to reach the row that is still checked on
            // this page.
            Cursor cursor = ((CursorAdapter) listFragment.getListAdapter()).getCursor();
            // If the cursor no longer has that row, for example after a reload that shortened it,
            // the detail pane is left as it is.
            if (cursor.moveToPosition(selectedItemPosition)) {
                // In the four-page layout, positions 0 and 1 are the client lists and 2 is the
                // order list. A checked row on page 3 updates no detail pane. In orders-only
                // mode, position 0 is the order list and page 1 updates no detail pane.
                if (C.issOrdreOnly()) {
                    if (position == 0) {
                        onOrdreSelected(cursor);
                    }
                } else if (position == 0 || position == 1) {
                    onIdentiteSelected(cursor);
                } else if (position == 2) { // c'est sur la list des ordres
                    onOrdreSelected(cursor);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Nothing
    }

    @Override
    public void onIdentiteSelected(Cursor cursor) {
        // Page 1 is the ClientListFragment created with true, so a selection there opens the
        // client as a bookmark.
        boolean bookmark = mPager.getCurrentItem() == 1;
        if (mTwoPane) {
            // Two-pane uses identity id column 0 and address id column 2. Single pane also passes
            // the name in column 1 as the title and column 0 formatted into the subtitle.
            getSupportFragmentManager()
                .beginTransaction()
                .replace(
                    R.id.detail,
                    ClientDetailFragment.newInstance(
                        bookmark,
                        cursor.getInt(0), // IdentiteId
                        cursor.getInt(2) // AdresseId
                    )
                ).commit();
        } else {
            startActivity(
                new Intent(this, ClientDetailActivity.class)
                    .putExtra("bookmark", bookmark)
                    .putExtra("identiteId", cursor.getInt(0))
                    .putExtra("adresseId", cursor.getInt(2))
                    .putExtra("title", cursor.getString(1))
                    .putExtra("subtitle", getString(R.string.NoClient, cursor.getString(0)))
            );
        }
    }

    @Override
    public void onOrdreSelected(Cursor cursor) {
        // Column 0 is the order id, column 1 its status, and columns 2 and 3 are joined with a
        // space to form the single-pane title.
        int ordreId = cursor.getInt(0);
        if (mTwoPane) {
            getSupportFragmentManager()
                .beginTransaction()
                .replace(
                    R.id.detail,
                    OrdreDetailFragment.newInstance(ordreId)
                ).commit();
        }
        // rechercher un bon not complete de l'ordre sélectionné
        ContentResolver r = getContentResolver();
        // Looks for an incomplete bon of this order, that is a bon whose complete_since is null.
        Cursor c = r.query(
            WorkContract.Bons.CONTENT_URI,
            new String[]{BaseColumns._ID},
            "ordre_id = ? and complete_since is null",
            new String[]{Integer.toString(ordreId)},
            null
        );
        try {
            // If such a bon exists, its detail activity opens in both layouts; in two-pane it
            // opens on top of the order fragment that was just placed.
            if (c.moveToFirst()) {
                Uri bonUri = ContentUris.withAppendedId(
                    WorkContract.Bons.CONTENT_URI,
                    c.getInt(0)
                );
                startActivity(
                    new Intent(Application.this, BonDetailActivity.class)
                        .setData(bonUri)
                );
            } else if (!mTwoPane) {
                // With a single pane and no incomplete bon, the order detail opens as its own
                // activity.
                startActivity(
                    new Intent(Application.this, OrdreDetailActivity.class)
                        .putExtra("ordreId", ordreId)
                        .putExtra("title", cursor.getString(2) + " " + cursor.getString(3))
                );
            }
        } finally {
            c.close();
        }
        // The outer cursor is read again after the inner query closes, so the caller's cursor must
        // still be on the same row.
        int ordreStatus = cursor.getInt(1);
        if (ordreStatus == 3) {
            // L'utilisateur a sélectionné l'ordre nouvellement notifié
            // Mettre l'ordre comme vu
            getContentResolver()
                .update(
                    ContentUris.withAppendedId(
                        WorkContract.Ordres.CONTENT_URI,
                        ordreId
                    ),
                    new ContentValuesBuilder().withValue("status", Integer.valueOf(4)).build(),
                    null,
                    null
                );
            // Runs after the row update changed the status from 3 to 4, so a later selection of
            // the same order skips this block.
            Notifs.readOrdre(this, ordreId);
        }
    }

    @Override
    public void onBonSelected(Cursor cursor) {
        // Without a printer, selecting a completed bon does nothing.
        if (C.hasPrinter(this)) {
            // The id and number are stored for onPrintSend and for the error dialog, which is
            // built later inside the result receiver.
            mBonId = cursor.getInt(0);
            // Dialog id 3 makes its positive button start a new print in onPositive.
            SimpleMessageDialogFragment.newInstance(
                3,
                mBonNumero = cursor.getString(1),
                getString(R.string.VoulezVousImprimerCeBon),
                getString(R.string.Annuler),
                getString(R.string.Imprimer)
            ).show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onNegative(int which) {
        // Pas d'action à proposer
    }

    @Override
    public void onPositive(int which) {
        // Id 3 is the first confirmation and id 4 the retry offered after an error. Only id 3
        // drops the cached adapter, so a retry reuses the adapter of the failed bon.
        if (which == 3 || which == 4) {
            if (which == 3) {
                // Reset BonPrintAdapter
                mPrintAdapter = null;
            }
            Uri ticketsUri = TicketsDir.getTicketsDir(this);
            if ( ticketsUri == null ) {
                // With no stored tickets directory, the user picks a directory tree. The grant
                // flags request persistable read/write access, and the result returns as request
                // code 5.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Allow read / write
                intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                );
                startActivityForResult(intent, 5);
            } else {
                onPrintSend(ticketsUri);
            }
        }
    }

    @Override
    public void onNeutral(int which) {
        // Only the error dialog (id 4) has the configure button. It opens the print service app
        // with request code 6, and onActivityResult prints again once the user returns.
        if (which == 4) {
            startActivityForResult(
                getPackageManager().getLaunchIntentForPackage("com.zebra.printconnect").setFlags(0),
                6
            );
        }
    }

    private void onPrintSend(Uri ticketsDir) {
        // The adapter captures ticketsDir and mBonId only when it is created; later calls with a
        // cached adapter ignore the passed directory.
        if (mPrintAdapter == null) {
            mPrintAdapter = new BonPrintAdapter(
                this,
                ticketsDir,
                mBonId,
                new ResultReceiver(null) {
                    // With a null Handler, this callback runs on whichever thread delivers the
                    // result rather than on a chosen looper.
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // Fermer la boite de dialogue
                        if (mPrintAdapter.getPrintingDlg().isShowing()) {
                            mPrintAdapter.getPrintingDlg().dismiss();
                        }
                        // Erreur ?
                        if (resultCode != 0) {
                            // The error text comes from the result bundle and is shown in dialog
                            // id 4, whose buttons are cancel, print again and configure.
                            String errorMessage = resultData.getString("com.zebra.printconnect.PrintService.ERROR_MESSAGE");
                            SimpleMessageDialogFragment.newInstance(
                                4, mBonNumero,
                                getString(R.string.MsgErreurDurantImpressionX0, errorMessage),
                                getString(R.string.Annuler),
                                getString(R.string.Imprimer),
                                getString(R.string.Configurer)
                            ).show(getSupportFragmentManager(), null);
                        }
                    }
                }
            );
        }
        // The printing dialog is shown before print() and sendPrinter() start, and it is closed
        // from the result receiver above.
        mPrintAdapter.getPrintingDlg().show();
        mPrintAdapter.print();
        mPrintAdapter.sendPrinter();
    }

    private void setTitle() {
        // The account name is always part of the title and is dereferenced without a check.
        Account account = AuthUtils.getAccountSilently(this);
        String title;

        // The "current" path asks the provider for the article unique that is currently selected.
        Cursor cursor = getContentResolver().query(
            Uri.withAppendedPath(WorkContract.ArticlesUniques.CONTENT_URI, "current"),
            new String[]{C.getArticlesUniquesJoinGroupesIdentificationColumnName()},
            null, null, null
        );
        try {
            // With a current article named, say, "A12" and an account "jdoe", the title is "A12 |
            // jdoe". With no current article it is just "jdoe".
            title = cursor.moveToNext() ? cursor.getString(0) + " | " + account.name : account.name;
        } finally {
            // DbUtils.close is used here instead of cursor.close().
            DbUtils.close(cursor);
        }

        setTitle(title);
    }

    /**
     * The page set depends on the orders-only mode: Orders and Bons, or Clients, Bookmarks, Orders
     * and Bons.
     */
    private class ApplicationPagerAdapter extends FragmentPagerAdapter {

        /**
         * The fragment most recently made primary; finishUpdate uses it to set that list's choice
         * mode.
         */
        private Fragment mCurrentPrimaryItem;

        public ApplicationPagerAdapter() {
            super(Application.this.getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            // Must agree with getItem and getPageTitle, which throw for any position outside these
            // counts.
            return C.issOrdreOnly() ? 2 : 4;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Recorded on every primary change so that finishUpdate applies to the page now in
            // view.
            mCurrentPrimaryItem = (Fragment) object;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            // Two-Pane
            Fragment fragment = mCurrentPrimaryItem;
            // Only client and order lists get a choice mode. The completed-bon list stays
            // untouched, because onPageSelected updates no detail pane for it.
            if (fragment instanceof ClientListFragment || fragment instanceof OrdreListFragment) {
                ListView listView = ((ListFragment) fragment).getListView();
                listView.setChoiceMode(
                    mTwoPane
                        ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE
                );
            }
        }

        @Override
        public Fragment getItem(int position) {
            if (C.issOrdreOnly()) {
                // ISS Ordres only
                if (position == 0) {
                    return OrdreListFragment.newInstance();
                } else if (position == 1) {
                    return BonCompleteListFragment.newInstance();
                }
            } else {
                // Work
                if (position == 0) {
                    // false builds the full client list and true the bookmark list, which
                    // onIdentiteSelected recognises by pager position 1.
                    return ClientListFragment.newInstance(false);
                } else if (position == 1) {
                    return ClientListFragment.newInstance(true);
                } else if (position == 2) {
                    return OrdreListFragment.newInstance();
                } else if (position == 3) {
                    return BonCompleteListFragment.newInstance();
                }
            }
            // Reached only for a position outside the current page count.
            throw new IllegalStateException("Unknown position " + position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position mapping as getItem, so tab labels and page contents
            // stay aligned.
            if (C.issOrdreOnly()) {
                // ISS Ordres only
                if (position == 0) {
                    return getText(R.string.Ordres);
                } else if (position == 1) {
                    return getText(R.string.Bons);
                }
            } else {
                // Work
                if (position == 0) {
                    return getText(R.string.Clients);
                } else if (position == 1) {
                    return getText(R.string.Signets);
                } else if (position == 2) {
                    return getText(R.string.Ordres);
                } else if (position == 3) {
                    return getText(R.string.Bons);
                }
            }
            throw new IllegalStateException("Unknown position " + position);
        }
    }
}
