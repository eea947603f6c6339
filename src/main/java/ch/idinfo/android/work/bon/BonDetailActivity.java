/*
 * Shows and edits one bon in a ViewPager of tab fragments, then checks it, optionally prints it,
 * and sends it. onCreate takes the bon id from the intent URI and looks up whether the bon has an
 * ordre or only a dossier. That choice sets the title, whether an activities tab appears, and
 * which tab set is used: on a phone every tab is in the pager, while on a tablet the general and
 * signature fragments sit in fixed containers. Fragments implementing BonDetailSaveableFragment
 * are saved when paged out, before sending, and on stop unless a send has begun. Dialog answers
 * come back by request code: 3 for send or print, 4 for a print failure, and others are forwarded
 * to fragments. Activity results use 5 for the folder picker and 6 for printer setup.
 */
package ch.idinfo.android.work.bon;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.sync.ContentValuesBuilder;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.lib.util.Mails;
import ch.idinfo.android.work.C;
import ch.idinfo.android.work.CompatAsyncTask;
import ch.idinfo.android.work.Notifs;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.TicketsDir;
import ch.idinfo.android.work.bon.activite.BonDetailActivitesFraisFragment;
import ch.idinfo.android.work.bon.attachment.BonDetailAttachmentsFragment;
import ch.idinfo.android.work.bon.produit.BonDetailProduitsFraisFragment;
import ch.idinfo.android.work.ordre.InfosOfOrdreFragment;
import ch.idinfo.android.work.provider.IdWebRestSync;
import ch.idinfo.android.work.provider.WorkContract;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;

public class BonDetailActivity extends AppCompatActivity implements SimpleMessageDialogFragment.Callbacks,
		BonDetailFragmentDialog.ReallySendDialogCallbacks, BonDetailGeneralFragment.Callbacks {
	private static enum Tab {
		ORDRE, GENERAL, PRODUITS, ACTIVITES, SIGNATURE, ATTACHMENTS;
	}

	private class BonDetailAdapter extends FragmentPagerAdapter {
		/**
		 * Pager positions index this array, so getItem and getPageTitle look up the tab at a given
		 * position here.
		 */
		private final Tab[] mTabs;

		private BonDetailAdapter(Tab[] tabs) {
			super(getSupportFragmentManager());
			mTabs = tabs;
		}

		@Override
		public int getCount() {
			return mTabs.length;
		}

		@Override
		public Fragment getItem(int position) {
			// The fragments are built from mOrdreId, mUri and mBonId, so onCreate must set these
			// before an adapter is attached.
			switch (mTabs[position]) {
			case ORDRE:
				return InfosOfOrdreFragment.newInstance(mOrdreId);
			case GENERAL:
				return BonDetailGeneralFragment.newInstance(mUri);
			case PRODUITS:
				return BonDetailProduitsFraisFragment.newInstance(mUri, mOrdreId);
			case ACTIVITES:
				return BonDetailActivitesFraisFragment.newInstance(mUri);
			case SIGNATURE:
				return BonDetailSignatureFragment.newInstance(mUri);
			case ATTACHMENTS:
				return BonDetailAttachmentsFragment.newInstance(mBonId);
			}

			throw new IllegalStateException("Unknown position " + position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (mTabs[position]) {
			case ORDRE:
				return getText(R.string.Ordre);
			case GENERAL:
				return getString(R.string.Bon);
			case PRODUITS:
				return getText(R.string.Produits);
			case ACTIVITES:
				return getText(R.string.Activites);
			case SIGNATURE:
				return getText(R.string.Signature);
			case ATTACHMENTS:
				return getText(R.string.PiecesJointes);
			}

			throw new IllegalStateException("Unknown position " + position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// A page the pager drops is saved first, so edits made on it are not lost when the
			// user moves several tabs away.
			if (object instanceof BonDetailSaveableFragment)
				((BonDetailSaveableFragment) object).onSave();
		}
	}

	private int mBonId;
	private boolean mActivite;
	private int mOrdreId;
	private boolean mSend;
	private String mTitle;
	private Uri mUri;
	private BonPrintAdapter mPrintAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bon_detail);

		mUri = getIntent().getData();

		// Path segment 1 of the intent URI must hold the bon's numeric id; any other value throws
		// NumberFormatException here.
		mBonId = Integer.parseInt(mUri.getPathSegments().get(1));
		Cursor cursor = getContentResolver().query(WorkContract.BonsJoinDossiersIdentitesOrdres.CONTENT_URI,
				new String[] { "bons.ordre_id", "ordres.numero", "ordres.activite", "dossiers.numero", "dossiers.activite" }, "bons._id = ?",
				new String[] { Integer.toString(mBonId) }, null);
		try {
			if (!cursor.moveToFirst())
				throw new IllegalStateException("Cannot find " + mUri);

			mOrdreId = cursor.getInt(0);
			// An ordre id of 0 means the bon belongs only to a dossier, so the title and the
			// activity flag come from the dossier columns (3, 4) instead of the ordre columns (1,
			// 2).
			if (mOrdreId != 0) {
				mTitle = cursor.getString(1);
				mActivite = cursor.getInt(2) != 0;
			} else {
				mTitle = cursor.getString(3);
				mActivite = cursor.getInt(4) != 0;
			}
		} finally {
			cursor.close();
		}

		setTitle(mTitle);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		if (findViewById(R.id.general_container) == null) {
			/* Smartphone, onglets pour organiser la page */
			pager.setAdapter(createPhoneAdapter());
		} else {
			/* Tablette, 1 colonne pour les infos du bon */
			pager.setAdapter(createTabletAdapter());

			// Only on first creation: after a recreation the fragment manager restores these
			// fragments, and replacing them again would create new copies.
			if (savedInstanceState == null)
				getSupportFragmentManager().beginTransaction().replace(R.id.general_container, BonDetailGeneralFragment.newInstance(mUri))
						.replace(R.id.signature_container, BonDetailSignatureFragment.newInstance(mUri)).commit();
		}

		// With an ordre, item 0 is the ORDRE tab, so item 1 opens the general tab on a phone or
		// the products tab on a tablet.
		if (mOrdreId != 0)
			pager.setCurrentItem(1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_bon, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		case R.id.send: {
			// Saving first lets the checks below read values the user has just typed.
			save();

			// The checks run in order: first invalid copy addresses, then a missing intervention
			// place, then a choice of print or send when a printer exists, and otherwise a send
			// confirmation.
			final String emailAddressesInvalid = getEmailInvalid();
			if (emailAddressesInvalid != null) {
				final String titre = getString(R.string.CopieA);
				final String message = getString(R.string.LAdresseEMailX1EstInvalide, emailAddressesInvalid);
				SimpleMessageDialogFragment.newInstance(2, titre, message).show(
						getSupportFragmentManager(), null);
			} else if (isInterventionInvalid()) {
				final String titre = "Sur site ou à distance ?";
				final String message = "Vous devez préciser le lieu de l'intervention pour pouvoir envoyer ce bon.";
				SimpleMessageDialogFragment.newInstance(2, titre, message).show(
						getSupportFragmentManager(), null);
			} else if (C.hasPrinter(this)) {
				final String sub = getString(R.string.VoulezVousVraimentEnvoyerCeBon);
				final String btn_cancel = getString(R.string.Annuler);
				final String btn_confirm = getString(R.string.Envoyer);
				final String btn_neutral = getString(R.string.Imprimer);

				SimpleMessageDialogFragment.newInstance(3, mTitle, sub, btn_cancel, btn_confirm,
						btn_neutral).show(getSupportFragmentManager(), null);
			} else {
				// For an ordre bon, the confirmation also asks whether to keep or terminate the
				// ordre.
				if (mOrdreId != 0)
					BonDetailFragmentDialog.newReallySendKeepTerminateOrdreDialog(mOrdreId).show(getSupportFragmentManager(), null);
				else
					BonDetailFragmentDialog.newReallySendDialog(mTitle).show(getSupportFragmentManager(), null);
			}
			return true;
		}

		case R.id.remove:
			BonDetailFragmentDialog.newReallyRemoveDialog(mUri, mOrdreId, mTitle).show(getSupportFragmentManager(), null);
			return true;

		default:
			return false;
		}
	}

	private boolean isInterventionInvalid() {
		// The intervention counts as missing when the bon's intervention column is null.
		final Cursor cursor = getContentResolver().query(mUri, new String[] { "intervention" }, null, null, null);
		try {
			if (cursor == null || !cursor.moveToFirst())
				throw new IllegalStateException("Cannot find " + mUri);

			return cursor.isNull(0);
		} finally {
			DbUtils.close(cursor);
		}
	}

	/**
	 * Returns the raw mail_to text when it is non-empty and fails Mails.isValidAdresses; an empty
	 * or null field counts as valid and gives null.
	 */
	private String getEmailInvalid() {
		final Cursor cursor = getContentResolver().query(mUri, new String[] { "mail_to" }, null, null, null);

		final String emailAddresses;

		try {
			if (!cursor.moveToFirst())
				throw new IllegalStateException("Cannot find " + mUri);

			emailAddresses = cursor.getString(0);
		} finally {
			cursor.close();
		}

		// Validation des adresses mail
		return !TextUtils.isEmpty(emailAddresses) && !Mails.isValidAdresses(emailAddresses) ? emailAddresses : null;
	}

	@Override
	public void onDureeChanged(Duration duree) {
		// Only attached activities fragments get the new duration; if none is attached, as when
		// the tab is not shown, nothing happens.
		for (Fragment fragment : getSupportFragmentManager().getFragments())
			if (fragment instanceof BonDetailActivitesFraisFragment)
				((BonDetailActivitesFraisFragment) fragment).setBonDuree(duree);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Once onSend has set mSend, the activity is finishing and this save is skipped.
		if (!mSend)
			save();
	}

	/**
	 * Appele lorsque l'activity a terminé son travail
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 6 returns from the printer setup app, and printing is retried whatever the
		// result. Request 5 is the folder picker: only on RESULT_OK is the chosen folder stored
		// and printing started.
		if (requestCode == 6) {
			onPrintSend(TicketsDir.getTicketsDir(this));
		} else if (requestCode == 5 && resultCode == RESULT_OK) {
			TicketsDir.setTicketsDir(this, data.getData());
			onPrintSend(TicketsDir.getTicketsDir(this));
		}
	}

	private void save() {
		for (Fragment fragment : getSupportFragmentManager().getFragments())
			if (fragment instanceof BonDetailSaveableFragment)
				((BonDetailSaveableFragment) fragment).onSave();
	}

	@Override
	public void onNegative(int reqcode) {
		// Codes 3 and 4 belong to this activity's own dialogs, so cancel does nothing. Any other
		// code is forwarded to every attached fragment that implements the callbacks.
		switch (reqcode) {
		case 3:
		case 4: {
			return;
		}
		default: {
			for (Fragment fragment : getSupportFragmentManager().getFragments())
				if (fragment instanceof SimpleMessageDialogFragment.Callbacks)
					((SimpleMessageDialogFragment.Callbacks) fragment).onNegative(reqcode);
			break;
		}
		}
	}

	@Override
	public void onPositive(int reqcode) {
		switch (reqcode) {
		case 3:
		case 4: {
			// Confirming dialog 3 or 4 sends without printing; for an ordre bon, the
			// keep-or-terminate dialog comes first.
			if (mOrdreId != 0) {
				BonDetailFragmentDialog.newReallySendKeepTerminateOrdreDialog(mOrdreId).show(getSupportFragmentManager(), null);
			} else {
				onSend();
			}
			break;
		}
		default: {
			for (Fragment fragment : getSupportFragmentManager().getFragments())
				if (fragment instanceof SimpleMessageDialogFragment.Callbacks)
					((SimpleMessageDialogFragment.Callbacks) fragment).onPositive(reqcode);
			break;
		}
		}
	}

	@Override
	public void onNeutral(int reqcode) {
		switch (reqcode) {
		case 3: {
			final Uri uriDir = TicketsDir.getTicketsDir(this);
			if (uriDir == null) {
				// When no tickets folder has been chosen, the user picks a document tree with
				// persistable read and write grants; the answer returns as request 5.
				final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				startActivityForResult(intent, 5);
			} else
				onPrintSend(uriDir);
			break;
		}
		case 4: {
			// On ouvre l'application PrintConnect pour configurer l'imprimante
			// Zebra
			startActivityForResult(getPackageManager().getLaunchIntentForPackage("com.zebra.printconnect").setFlags(0), 6);
			break;
		}
		default: {
			for (Fragment fragment : getSupportFragmentManager().getFragments())
				if (fragment instanceof SimpleMessageDialogFragment.Callbacks)
					((SimpleMessageDialogFragment.Callbacks) fragment).onNeutral(reqcode);
			break;
		}
		}
	}

	/**
	 * Permet de lancer l'impression et l'envoi du bon
	 */
	private void onPrintSend(Uri ticketsDir) {
		// The print adapter is built on the first print and reused on later attempts.
		if (mPrintAdapter == null) {
			mPrintAdapter = new BonPrintAdapter(this, ticketsDir, Integer.parseInt(mUri.getPathSegments().get(1)),
					new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							if (mPrintAdapter.getPrintingDlg().isShowing()) {
								mPrintAdapter.getPrintingDlg().dismiss();
							}

							// Result code 0 counts as a successful print and leads on to the send
							// confirmation. Any other code opens dialog 4, which offers to send
							// anyway or to configure the printer.
							if (resultCode == 0) {
								if (mOrdreId != 0) {
									BonDetailFragmentDialog.newReallySendKeepTerminateOrdreDialog(mOrdreId).show(getSupportFragmentManager(),
											null);
								} else {
									BonDetailFragmentDialog.newReallySendDialog(mTitle).show(getSupportFragmentManager(), null);
								}
							} else {
								// En cas d'erreur d'impression, on propose
								// d'envoyer quand même ou de configurer
								// l'imprimante
								String errorMessage = resultData.getString("com.zebra.printconnect.PrintService.ERROR_MESSAGE");
								// If the print service gives no error text, a generic message
								// about the printer being on and connected is used.
								if (TextUtils.isEmpty(errorMessage))
									errorMessage = getString(R.string.MsgImprimanteAllumeeBranchee);
								final String titre = mTitle;
								final String sub = getString(R.string.MsgErreurDurantImpressionX0, errorMessage);
								final String btn_cancel = getString(R.string.Annuler);
								final String btn_confirm = getString(R.string.Envoyer);
								final String btn_neutral = getString(R.string.Configurer);

								SimpleMessageDialogFragment.newInstance(4, titre, sub, btn_cancel,
										btn_confirm, btn_neutral).show(getSupportFragmentManager(), null);
							}
						}
					});
		}
		// The progress dialog is shown before printing starts and is dismissed by the result
		// receiver above.
		mPrintAdapter.getPrintingDlg().show();
		mPrintAdapter.print();
		mPrintAdapter.sendPrinter();
	}

	@Override
	public void onSend() {
		// mSend is set first so that onStop, reached through finish below, does not save over the
		// completed bon.
		mSend = true;
		Toast.makeText(this, getString(R.string.EnvoiDuBon), Toast.LENGTH_LONG).show();

		if (mOrdreId != 0)
			Notifs.stopOrdre(this);

		new CompatAsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// The same timestamp is stored as complete_since and passed to the sync, so both
				// record the same completion time.
				final long thisTime = System.currentTimeMillis();

				getContentResolver().update(mUri, new ContentValuesBuilder().withValue("complete_since", Long.valueOf(thisTime)).build(), null, null);

				int bonId = Integer.parseInt(mUri.getPathSegments().get(1));
				try {
					new IdWebRestSync(BonDetailActivity.this, this).bonFor(bonId, thisTime);
				} catch (Throwable e) {
					// A sync error is logged and turned into an error message for the toast.
					if (!isCancelled()) {
						Log.e("Work", "Error during sending bon for bonId=" + bonId, e);
						return getString(R.string.MsgErreurDurantEnvoiX0, SimpleMessageDialogFragment.message(e));
					}
				}

				return getString(R.string.MsgEnvoiTermineSucces);
			}

			@Override
			protected void onPostExecute(String result) {
				Toast.makeText(BonDetailActivity.this, result, Toast.LENGTH_LONG).show();
			}
		}.executeOnExecutor();

		// The activity closes at once without waiting for the background send; the outcome is
		// shown only as a toast.
		finish();
	}

	/**
	 * For example, an ordre bon with activities gets ORDRE, GENERAL, PRODUITS, ACTIVITES,
	 * SIGNATURE, ATTACHMENTS (6 tabs), while a dossier bon without activities gets 4.
	 */
	public BonDetailAdapter createPhoneAdapter() {
		final List<Tab> tabs = new ArrayList<>(6);

		if (mOrdreId != 0)
			tabs.add(Tab.ORDRE);

		tabs.add(Tab.GENERAL);
		tabs.add(Tab.PRODUITS);

		if (mActivite)
			tabs.add(Tab.ACTIVITES);

		tabs.add(Tab.SIGNATURE);
		tabs.add(Tab.ATTACHMENTS);

		return new BonDetailAdapter(tabs.toArray(new Tab[tabs.size()]));
	}

	/**
	 * GENERAL and SIGNATURE are left out because on a tablet they sit in their own containers.
	 */
	public BonDetailAdapter createTabletAdapter() {
		final List<Tab> tabs = new ArrayList<>(4);

		if (mOrdreId != 0)
			tabs.add(Tab.ORDRE);

		tabs.add(Tab.PRODUITS);

		if (mActivite)
			tabs.add(Tab.ACTIVITES);

		tabs.add(Tab.ATTACHMENTS);

		return new BonDetailAdapter(tabs.toArray(new Tab[tabs.size()]));
	}
}
