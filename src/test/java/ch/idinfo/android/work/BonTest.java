/*
 * Tests, under Robolectric, a work voucher (bon) from its creation off an order's menu, through
 * editing, signing, adding products and activities, attachments and turning the device mid-load,
 * to printing a ticket and sending it to the fake server. Each test gets its bon from bonOfOrdre,
 * opens BonDetailActivity itself and reaches its pages with tab. Activities started for a result
 * are opened with nextForResult. Their results are then handed back by hand with receiveResult,
 * from the innermost screen outward. Outcomes are read back through the content resolver with rows
 * and count, or from the fake server's store (idWeb) for what was sent.
 */
package ch.idinfo.android.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import ch.idinfo.android.Host;
import ch.idinfo.android.work.bon.BonDetailActivity;
import ch.idinfo.android.work.bon.SignatureCaptureActivity;
import ch.idinfo.android.work.bon.activite.TacheSearchActivity;
import ch.idinfo.android.work.bon.activite.TachesOfEtapeSearchActivity;
import ch.idinfo.android.work.bon.attachment.BonDetailAttachmentNomDescDialog;
import ch.idinfo.android.work.bon.produit.BonDetailProduitQuantiteDialog;
import ch.idinfo.android.work.bon.produit.ProduitSearchActivity;
import ch.idinfo.android.work.bon.produit.ProduitsOfFamilleSearchActivity;
import ch.idinfo.android.work.ordre.OrdreDetailActivity;
import ch.idinfo.android.work.provider.WorkContract;

/**
 * Inherits startWork, open, page, idle, rows, count, values, texts, click, resolver and idWeb from
 * WorkTestBase. Each test therefore begins from the state that startWork sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class BonTest extends WorkTestBase {

	/** The bon that order 1801, fetched by the orders page and started, makes (its menu "new bon"). */
	protected Intent bonOfOrdre() {
		final Application app = startWork(1501);
		((ViewPager) app.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		final ListFragment ordres = page(app.getSupportFragmentManager(), R.id.pager, 2);
		// The orders list fills asynchronously, so the test waits for its single entry before
		// opening the order screen.
		Host.waitFor(() -> ordres.getListAdapter().getCount() == 1);
		final OrdreDetailActivity ordre = open(OrdreDetailActivity.class, new Intent(app, OrdreDetailActivity.class).putExtra("ordreId", 1801));
		idle();
		// The order is started before "new bon" is clicked. The order screen then finishes, and
		// the intent it started carries the new bon's uri as its data. That intent is returned
		// unopened so each test can open it or build a controller around it.
		shadowOf(ordre).clickMenuItem(R.id.start);
		shadowOf(ordre).clickMenuItem(R.id.new_bon);
		assertTrue(ordre.isFinishing());
		final Intent bon = shadowOf(ordre).getNextStartedActivity();
		assertEquals(BonDetailActivity.class.getName(), bon.getComponent().getClassName());
		return bon;
	}

	/**
	 * Selects the page at position, idles so the pager attaches its fragment, then fetches it. The
	 * caller picks T, so a wrong type only fails where the result is used.
	 */
	protected static <T extends Fragment> T tab(BonDetailActivity bon, int position) {
		((ViewPager) bon.findViewById(R.id.pager)).setCurrentItem(position);
		idle();
		return page(bon.getSupportFragmentManager(), R.id.pager, position);
	}

	@Test
	public void aBonOfAnOrderIsEditedThenSentOnceItsMailIsValid() {
		final Intent intent = bonOfOrdre();
		final Uri uri = intent.getData();
		// The order's products and planned tasks are the bon's first lines (durations in minutes)
		assertEquals(Arrays.asList(Arrays.asList("1901", "20")), rows(WorkContract.BonProduits.CONTENT_URI,
				new String[] {"ordre_produit_id", "quantite"}, "bon_id = " + uri.getLastPathSegment()));
		assertEquals(Arrays.asList(Arrays.asList("2001", "90")), rows(WorkContract.BonActivites.CONTENT_URI,
				new String[] {"ordre_tache_id", "duree_reelle"}, "bon_id = " + uri.getLastPathSegment()));

		final BonDetailActivity bon = open(BonDetailActivity.class, intent);
		assertEquals("OT-0001", bon.getTitle().toString());
		final Fragment general = tab(bon, 1);
		final ViewSwitcher loading = general.getView().findViewById(R.id.loading_switcher);
		final TextView numero = general.getView().findViewById(R.id.numero);
		// The number is reserved on the server in the background, so the test waits both for the
		// loading switcher to show its content (child 1) and for the number field to be filled.
		Host.waitFor(() -> loading.getDisplayedChild() == 1 && numero.getText().length() > 0);
		// The voucher number is reserved on the server
		assertEquals("BT-00101", numero.getText().toString());
		assertEquals("Boulangerie Favre SA", ((TextView) general.getView().findViewById(R.id.client)).getText().toString());

		((EditText) general.getView().findViewById(R.id.remarque)).setText("Porte réparée");
		((RadioGroup) general.getView().findViewById(R.id.interventionRadios)).check(R.id.intervSite);
		final EditText mailTo = general.getView().findViewById(R.id.mailTo);
		// A list separated by "; " where the second entry is not an address. The error message
		// quotes the whole field, not just the bad part.
		mailTo.setText("jean.favre@favre.example; pas une adresse");
		shadowOf(bon).clickMenuItem(R.id.send);
		idle();
		// Refused: the user is told, nothing is sent
		assertEquals(bon.getString(R.string.LAdresseEMailX1EstInvalide, "jean.favre@favre.example; pas une adresse"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// complete_since is still null, so the refused send left the bon uncompleted.
		assertNull(rows(uri, new String[] {"complete_since"}, null).get(0).get(0));

		mailTo.setText("jean.favre@favre.example; claire.favre@favre.example");
		shadowOf(bon).clickMenuItem(R.id.send);
		idle();
		// Send and terminate the order
		final AlertDialog keepOrTerminate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("OT-0001 Réparation du four", shadowOf(keepOrTerminate).getTitle().toString());
		// The positive button is the choice that sends the bon and terminates the order.
		keepOrTerminate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(bon.isFinishing());
		// The upload runs asynchronously, and sync_time is only filled once the server has taken
		// the bon.
		Host.waitFor(() -> rows(uri, new String[] {"sync_time"}, null).get(0).get(0) != null);
		assertEquals(Arrays.asList("6", "1"), rows(ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, 1801),
				new String[] {"status", "bon_count"}, null).get(0));

		final JsonNode sent = idWeb.store().list("workBons").get(0);
		// Exactly one bon reached the store, so the earlier refused attempt sent nothing.
		assertEquals(1, idWeb.store().list("workBons").size());
		assertEquals("BT-00101", sent.path("numero").asText());
		assertEquals(1801, sent.path("ordreId").asInt());
		assertEquals("Porte réparée", sent.path("remarque").asText());
		// The on-site radio button is sent as intervention 0.
		assertEquals(0, sent.path("intervention").asInt());
		assertEquals("jean.favre@favre.example; claire.favre@favre.example", sent.path("copyByMailTo").asText());
		assertEquals(1901, sent.path("ordreProduits").get(0).path("ordreProduitLinkId").asInt());
		assertEquals(20.0, sent.path("ordreProduits").get(0).path("quantite").asDouble(), 0);
		assertEquals(1101, sent.path("activites").get(0).path("tacheId").asInt());
		// The 90 minutes stored locally are sent as 5400, that is 90 × 60, so the server gets the
		// duration in seconds.
		assertEquals(5400, sent.path("activites").get(0).path("dureeReelle").asInt());
	}

	@Test
	public void theSignatureDrawnIsKeptAndACancelLeavesIt() {
		final Intent intent = bonOfOrdre();
		final BonDetailActivity bon = open(BonDetailActivity.class, intent);
		// Position 4 of the bon's pager is the signature page.
		final Fragment signature = tab(bon, 4);
		idle();
		signature.getView().findViewById(R.id.signature).performClick();
		final Intent capture = shadowOf(bon).getNextStartedActivityForResult().intent;
		SignatureCaptureActivity pad = open(SignatureCaptureActivity.class, capture);
		final View view = pad.findViewById(R.id.signature_capture);
		// The capture view is given a 300 × 150 size so the touch events land inside it. The
		// stored image width checked below follows from this size.
		view.layout(0, 0, 300, 150);
		final long t = android.os.SystemClock.uptimeMillis();
		// A down, move and up sequence draws one stroke from (10, 10) to (200, 100), 10 ms apart.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 100, 0));
		pad.findViewById(R.id.signature_ok).performClick();
		// Robolectric does not pass a finished activity's result back, so the pad's result code
		// and intent are delivered to the bon with the request intent it was started with.
		shadowOf(bon).receiveResult(capture, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		final byte[] png;
		try (android.database.Cursor c = resolver.query(intent.getData(), new String[] {"signature"}, null, null, null)) {
			c.moveToFirst();
			png = c.getBlob(0);
		}
		// The blob decodes as an image 300 pixels wide, matching the view's width.
		assertEquals(300, android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

		// Opened again and cancelled: the signature stays
		signature.getView().findViewById(R.id.signature).performClick();
		final Intent again = shadowOf(bon).getNextStartedActivityForResult().intent;
		pad = open(SignatureCaptureActivity.class, again);
		pad.findViewById(R.id.signature_cancel).performClick();
		shadowOf(bon).receiveResult(again, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		try (android.database.Cursor c = resolver.query(intent.getData(), new String[] {"signature"}, null, null, null)) {
			c.moveToFirst();
			// The bytes are identical to the first capture, so a cancelled pad leaves the stored
			// signature untouched.
			assertTrue(Arrays.equals(png, c.getBlob(0)));
		}
	}

	/**
	 * Takes the next activity that from started for a result and checks it is of type. The request
	 * intent goes into started[0] because the method already returns the opened activity, and the
	 * caller needs that intent later for receiveResult.
	 */
	private static <T extends android.app.Activity> T nextForResult(android.app.Activity from, Class<T> type, Intent[] started) {
		started[0] = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return open(type, started[0]);
	}

	@Test
	public void productsFromTheFamilyTreeAndExpensesAreAddedWithTheirQuantity() {
		final Intent intent = bonOfOrdre();
		final String bonId = intent.getData().getLastPathSegment();
		final BonDetailActivity bon = open(BonDetailActivity.class, intent);
		tab(bon, 2);
		// One slot per level of the search, since each level's result must be handed back with its
		// own request intent.
		final Intent[] search = new Intent[1];
		final Intent[] famille = new Intent[1];
		shadowOf(bon).clickMenuItem(R.id.add);
		final ProduitSearchActivity produits = nextForResult(bon, ProduitSearchActivity.class, search);
		final ListFragment tree = (ListFragment) produits.getSupportFragmentManager().findFragmentById(R.id.familles_fragment);
		// The family tree shows two top-level families once loaded.
		Host.waitFor(() -> tree.getListAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Matériaux", "Prestations"), texts(tree.getListView()));
		click(tree.getListView(), 0);
		// The products of the family and its sub-families, sold ones only
		final ProduitsOfFamilleSearchActivity ofFamille = nextForResult(produits, ProduitsOfFamilleSearchActivity.class, famille);
		assertEquals("Matériaux", ofFamille.getSupportActionBar().getTitle().toString());
		final android.widget.AbsListView list = ofFamille.findViewById(android.R.id.list);
		// Waits until the three products of the family's sub-families are in the local table,
		// before forcing the list to reload.
		Host.waitFor(() -> count(WorkContract.Produits.CONTENT_URI, "famille_id in (1202, 1203)") == 3);
		// Android hands the provider's notice of produits_of_famille to the cursors of its sub-uris;
		// Robolectric's resolver only to the same uri or its descendants: played here
		resolver.notifyChange(ContentUris.withAppendedId(WorkContract.Produits.CONTENT_URI_OF_FAMILLE, 1201), null);
		Host.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("PL-27 : Planche 27 mm", "VIS-4x40 : Vis 4x40", "VIS-5x60 : Vis 5x60"), texts(list));
		click(list, 1);
		// Clicking the second row returns the product's uri as the result data.
		assertEquals(ContentUris.withAppendedId(WorkContract.Produits.CONTENT_URI, 1301), shadowOf(ofFamille).getResultIntent().getData());
		// Results go back from the inside out. The family's list answers the product search, which
		// then finishes and passes the product on to the bon.
		shadowOf(produits).receiveResult(famille[0], shadowOf(ofFamille).getResultCode(), shadowOf(ofFamille).getResultIntent());
		assertTrue(produits.isFinishing());
		shadowOf(bon).receiveResult(search[0], shadowOf(produits).getResultCode(), shadowOf(produits).getResultIntent());
		// Receiving the product makes the bon open its quantity dialog, shown after idling.
		idle();
		AlertDialog quantite = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) quantite.findViewById(R.id.quantite)).setText("3.5");
		quantite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// An expense
		shadowOf(bon).clickMenuItem(R.id.add_frais);
		// The expense search is the same ProduitSearchActivity, here showing a flat list of two
		// expenses instead of the family tree.
		final ProduitSearchActivity frais = nextForResult(bon, ProduitSearchActivity.class, search);
		final android.widget.AbsListView fraisList = frais.findViewById(android.R.id.list);
		Host.waitFor(() -> fraisList.getAdapter().getCount() == 2);
		click(fraisList, 0);
		shadowOf(bon).receiveResult(search[0], shadowOf(frais).getResultCode(), shadowOf(frais).getResultIntent());
		idle();
		quantite = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) quantite.findViewById(R.id.quantite)).setText("42");
		quantite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Rows without a produit_id are left out. The product added from the tree has frais 0 and
		// the expense 42 has frais 1.
		assertEquals(Arrays.asList(Arrays.asList("1301", "3.5", "0"), Arrays.asList("1401", "42", "1")),
				rows(WorkContract.BonProduits.CONTENT_URI, new String[] {"produit_id", "quantite", "frais"},
						"bon_id = ? and produit_id is not null", bonId));
	}

	@Test
	public void anActivityIsAddedByItsStageThenTask() {
		final Intent intent = bonOfOrdre();
		final BonDetailActivity bon = open(BonDetailActivity.class, intent);
		// Position 3 of the pager is the activities page.
		tab(bon, 3);
		final Intent[] search = new Intent[1];
		final Intent[] etape = new Intent[1];
		shadowOf(bon).clickMenuItem(R.id.add);
		final TacheSearchActivity taches = nextForResult(bon, TacheSearchActivity.class, search);
		final ListFragment etapes = (ListFragment) taches.getSupportFragmentManager().findFragmentById(R.id.etapes_fragment);
		// Two stages are offered. Clicking the first opens its tasks, titled with the stage's
		// name.
		Host.waitFor(() -> etapes.getListAdapter().getCount() == 2);
		click(etapes.getListView(), 0);
		final TachesOfEtapeSearchActivity ofEtape = nextForResult(taches, TachesOfEtapeSearchActivity.class, etape);
		assertEquals("Démontage", ofEtape.getSupportActionBar().getTitle().toString());
		final android.widget.AbsListView list = ofEtape.findViewById(android.R.id.list);
		// The list's adapter is only set once the tasks load, hence the null check before
		// counting.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		click(list, 1);
		// Handed back from the inside out, as with products: the stage's task list answers the
		// task search, which then answers the bon.
		shadowOf(taches).receiveResult(etape[0], shadowOf(ofEtape).getResultCode(), shadowOf(ofEtape).getResultIntent());
		shadowOf(bon).receiveResult(search[0], shadowOf(taches).getResultCode(), shadowOf(taches).getResultIntent());
		idle();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The activity dialog is titled with the chosen task's name.
		assertEquals("Évacuation des gravats", shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.objet)).setText("Gravats évacués");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The second task of the stage, id 1102, is stored with the entered subject and frais 0.
		assertEquals(Arrays.asList(Arrays.asList("1102", "Gravats évacués", "0")), rows(WorkContract.BonActivites.CONTENT_URI,
				new String[] {"tache_id", "objet", "frais"}, "bon_id = ? and tache_id = 1102", intent.getData().getLastPathSegment()));
	}

	@Test
	public void aPhotoIsTakenNamedAndDeletedOnlyOnceConfirmed() throws Exception {
		final Intent intent = bonOfOrdre();
		final String bonId = intent.getData().getLastPathSegment();
		final BonDetailActivity bon = open(BonDetailActivity.class, intent);
		loaded(bon);
		final Fragment attachments = tab(bon, 5);
		// A device with a camera, allowed to use it, its public Pictures directory in its external storage
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
		// With the camera permission granted and a camera feature declared, adding a photo goes on
		// to the camera instead of stopping.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		shadowOf(bon.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(bon).clickMenuItem(R.id.add_photo);
		idle();
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The camera app writes the photo to the output it was given
		final Intent camera = shadowOf(bon).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The app decides where the photo goes and passes that uri as EXTRA_OUTPUT. The test
		// writes a 64 × 48 JPEG there in the camera's place.
		final Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		try (java.io.OutputStream out = resolver.openOutputStream(output)) {
			android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The camera's result carries no data, so the app must read the photo from the output it
		// gave.
		shadowOf(bon).receiveResult(camera, Activity.RESULT_OK, null);

		// nomDesc waits for the name and description dialog that opens after the photo is
		// received.
		AlertDialog dialog = nomDesc(bon);
		((TextView) dialog.findViewById(R.id.nom)).setText("Four réparé");
		((TextView) dialog.findViewById(R.id.description)).setText("Porte remontée");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		final List<List<String>> rows = rows(WorkContract.BonAttachments.CONTENT_URI, new String[] {"nom", "description", "photo_path"}, "bon_id = ?", bonId);
		assertEquals(Arrays.asList("Four réparé", "Porte remontée"), rows.get(0).subList(0, 2));
		// photo_path names a file on disk that is not empty, so the captured JPEG was kept.
		assertTrue(new java.io.File(rows.get(0).get(2)).length() > 0);

		// Deleted once the deletion is confirmed, not before
		final AbsListView list = attachments.getView().findViewById(android.R.id.list);
		// The list is awaited until it shows the one attachment with its new name, so the click
		// below opens that entry.
		Host.waitFor(() -> list.getAdapter().getCount() == 1
				&& "Four réparé".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.nom)).getText().toString()));
		click(list, 0);
		// The neutral button of the attachment's dialog asks for deletion.
		nomDesc(bon).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Voulez-vous vraiment supprimer cette pièce jointe ?", shadowOf(confirm).getMessage().toString());
		// Before confirmation the attachment is still stored, so the delete waits for the confirm
		// dialog.
		assertEquals(1, count(WorkContract.BonAttachments.CONTENT_URI, "bon_id = ?", bonId));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, count(WorkContract.BonAttachments.CONTENT_URI, "bon_id = ?", bonId));
	}

	@Test
	public void anAttachmentsDialogTurnedWhileLoadingStillLoads() {
		final Intent intent = bonOfOrdre();
		// A photo taken earlier, as the camera left it
		final java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The row is inserted directly with a JPEG thumbnail blob and a photo path, as a camera
		// capture would have left it.
		final ContentValues photo = values("bon_id", intent.getData().getLastPathSegment(), "nom", "Four", "photo_path", "/photos/PHOTO_1.jpg");
		photo.put("thumbnail", jpeg.toByteArray());
		resolver.insert(WorkContract.BonAttachments.CONTENT_URI, photo);
		// A controller is needed so the activity can be recreated, as a device rotation does.
		final ActivityController<BonDetailActivity> controller = Robolectric.buildActivity(BonDetailActivity.class, intent).setup();
		loaded(controller.get());
		final AbsListView list = tab(controller.get(), 5).getView().findViewById(android.R.id.list);
		Host.waitFor(() -> list.getAdapter().getCount() == 1);

		// The device turns while the dialog still reads its photo
		final Runnable loads = Host.holdTasks();
		click(list, 0);
		controller.recreate();
		loads.run();
		// The turned dialog shows the photo and the name
		assertNotNull(((android.widget.ImageView) nomDesc(controller.get()).findViewById(R.id.thumbnail)).getDrawable());
		assertEquals("Four", ((TextView) nomDesc(controller.get()).findViewById(R.id.nom)).getText().toString());
	}

	@Test
	public void aProductsDialogGivenNoQuantityShowsAnEmptyQuantity() {
		final Intent intent = bonOfOrdre();
		final BonDetailActivity bon = open(BonDetailActivity.class, intent);
		final Uri line = ContentUris.withAppendedId(WorkContract.BonProduits.CONTENT_URI, Long.parseLong(rows(WorkContract.BonProduits.CONTENT_URI,
				new String[] {"_id"}, "bon_id = ?", intent.getData().getLastPathSegment()).get(0).get(0)));
		// A null quantity is passed to the dialog factory. The field must then read empty, not "0"
		// or "null".
		BonDetailProduitQuantiteDialog.newInstance(line, "VIS-4x40", "Vis 4x40", null).show(bon.getSupportFragmentManager(), null);
		idle();
		assertEquals("", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.quantite)).getText().toString());
	}

	/** The quantity dialog of the bon's first product line, tapped in its list. */
	private static AlertDialog quantite(BonDetailActivity bon) {
		// The product lines sit in the child fragment in container1 of the products page.
		final ListFragment produits = (ListFragment) tab(bon, 2).getChildFragmentManager().findFragmentById(R.id.container1);
		// The bon starts with one line, the order's product, and the list's adapter is awaited
		// before clicking it.
		Host.waitFor(() -> produits.getListAdapter() != null && produits.getListAdapter().getCount() == 1);
		click(produits.getListView(), 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aProductsQuantityClearedIsKeptAndItsDesignationWritten() {
		final Intent intent = bonOfOrdre();
		final AlertDialog dialog = quantite(open(BonDetailActivity.class, intent));
		((EditText) dialog.findViewById(R.id.description)).setText("Vis inox");
		((EditText) dialog.findViewById(R.id.quantite)).setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The cleared field leaves the stored quantity at the order's 20, while the new
		// description is written to designation.
		assertEquals(Arrays.asList(Arrays.asList("Vis inox", "20")), rows(WorkContract.BonProduits.CONTENT_URI,
				new String[] {"designation", "quantite"}, "bon_id = ?", intent.getData().getLastPathSegment()));
	}

	@Test
	public void aProductsWeighingIsKeptWhenWeighingByLineIsOff() {
		// Weighing on the bon only
		((com.fasterxml.jackson.databind.node.ObjectNode) idWeb.store().value("workConfig")).put("pesageMode", 1);
		final Intent intent = bonOfOrdre();
		final String bonId = intent.getData().getLastPathSegment();
		// Weighed at a place earlier, as the dialog left it
		resolver.update(ContentUris.withAppendedId(WorkContract.BonProduits.CONTENT_URI, Long.parseLong(rows(WorkContract.BonProduits.CONTENT_URI,
				new String[] {"_id"}, "bon_id = ?", bonId).get(0).get(0))), values("lieu_pesage_id", 301, "numero_bon_pesage", "P-12"), null, null);
		final AlertDialog dialog = quantite(open(BonDetailActivity.class, intent));
		((EditText) dialog.findViewById(R.id.quantite)).setText("25");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Saving a new quantity keeps both weighing fields, although the dialog in this mode does
		// not show them.
		assertEquals(Arrays.asList(Arrays.asList("25", "301", "P-12")), rows(WorkContract.BonProduits.CONTENT_URI,
				new String[] {"quantite", "lieu_pesage_id", "numero_bon_pesage"}, "bon_id = ?", bonId));
	}

	@Test
	public void aProductsDialogTurnedWhileLoadingStillOffersTheWeighingPlaces() {
		final Intent intent = bonOfOrdre();
		final ActivityController<BonDetailActivity> controller = Robolectric.buildActivity(BonDetailActivity.class, intent).setup();
		loaded(controller.get());
		tab(controller.get(), 2);
		// The device turns while the dialog still reads the weighing places
		final Runnable loads = Host.holdTasks();
		quantite(controller.get());
		controller.recreate();
		loads.run();
		final android.widget.Spinner places = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pesage_lieu);
		// Three entries reach the spinner even though the dialog's activity was recreated while
		// they loaded.
		assertEquals(3, places.getAdapter().getCount());
	}

	@Test
	public void theActivitiesTotalsTurnedWhileLoadingStillShow() {
		final Intent intent = bonOfOrdre();
		final ActivityController<BonDetailActivity> controller = Robolectric.buildActivity(BonDetailActivity.class, intent).setup();
		loaded(controller.get());
		// The device turns while the activities tab, next to the products one, still reads its totals
		final Runnable loads = Host.holdTasks();
		// Selecting the products page also creates its neighbour, the activities page, whose
		// totals load while tasks are held.
		tab(controller.get(), 2);
		controller.recreate();
		loads.run();
		final TextView totals = page(controller.get().getSupportFragmentManager(), R.id.pager, 3).getView().findViewById(R.id.activitesTotaux);
		// The order's task of 90 minutes shows as 01:30 after the label of the real duration.
		Host.waitFor(() -> totals.getText().toString().startsWith(controller.get().getString(R.string.reelle_) + " 01:30"));
	}

	@Test
	public void anActivitysDialogTurnedWhileLoadingStillOffersTheFollowUpCodes() {
		final Intent intent = bonOfOrdre();
		final ActivityController<BonDetailActivity> controller = Robolectric.buildActivity(BonDetailActivity.class, intent).setup();
		loaded(controller.get());
		final ListFragment activites = (ListFragment) tab(controller.get(), 3).getChildFragmentManager().findFragmentById(R.id.container1);
		Host.waitFor(() -> activites.getListAdapter() != null && activites.getListAdapter().getCount() == 1);
		// The device turns while the dialog still reads the follow-up codes
		final Runnable loads = Host.holdTasks();
		click(activites.getListView(), 0);
		controller.recreate();
		loads.run();
		// "Aucun" and the two codes synchronised
		final android.widget.Spinner codes = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.code_suivi_spinner);
		assertEquals(3, codes.getAdapter().getCount());
	}

	@Test
	public void aBonTurnedWithTheDeviceKeepsItsTimesWhenItIsSaved() {
		final Intent intent = bonOfOrdre();
		final ActivityController<BonDetailActivity> controller = Robolectric.buildActivity(BonDetailActivity.class, intent).setup();
		loaded(controller.get());
		// The times as the screen shows them, to the minute
		final List<Long> times = new ArrayList<>();
		for (String time : rows(intent.getData(), new String[] {"date_debut", "date_fin"}, null).get(0)) {
			// Times are cut to the whole minute, as the screen shows them. For example 125,000 ms
			// becomes 125,000 / 60,000 × 60,000 = 120,000.
			times.add(Long.parseLong(time) / 60000 * 60000);
		}
		// With the activities page selected, the general page is still adjacent when recreate
		// runs.
		tab(controller.get(), 3);

		controller.recreate();
		// The general part comes back from its saved state, then leaves the pager, which saves it
		tab(controller.get(), 2);
		tab(controller.get(), 3);
		// Saving the restored general part wrote the minute-precise times, equal to the cut
		// values, with no drift from its saved state.
		assertEquals(times.toString(), rows(intent.getData(), new String[] {"date_debut", "date_fin"}, null).get(0).toString());
	}

	/** The bon's general part once loaded, its number reserved. */
	private static Fragment loaded(BonDetailActivity bon) {
		final Fragment general = tab(bon, 1);
		final ViewSwitcher loading = general.getView().findViewById(R.id.loading_switcher);
		// The same wait as in the first test: content shown and number reserved.
		Host.waitFor(() -> loading.getDisplayedChild() == 1 && ((TextView) general.getView().findViewById(R.id.numero)).length() > 0);
		return general;
	}

	/** The name and description dialog of an attachment, once loaded. */
	private static AlertDialog nomDesc(BonDetailActivity bon) {
		// A one-element array lets the lambda hand the found dialog out, since captured locals
		// must be effectively final.
		final AlertDialog[] dialog = new AlertDialog[1];
		Host.waitFor(() -> {
			for (Fragment f : bon.getSupportFragmentManager().getFragments()) {
				// Only a dialog whose loading switcher shows its content (child 1) counts, so
				// callers get it filled in. If several match, the last one found is kept.
				if (f instanceof BonDetailAttachmentNomDescDialog && ((DialogFragment) f).getDialog() != null
						&& ((ViewSwitcher) ((DialogFragment) f).getDialog().findViewById(R.id.loading_switcher)).getDisplayedChild() == 1) {
					dialog[0] = (AlertDialog) ((DialogFragment) f).getDialog();
				}
			}
			return dialog[0] != null;
		});
		return dialog[0];
	}

	/**
	 * The folder picker app's part, as DocumentFile meets it: the tree "tickets" whose documents are the files
	 * of one directory (a plain provider: Robolectric's resolver doesn't reach a DocumentsProvider's queries).
	 */
	public static class Folder extends ContentProvider {
		/**
		 * Static so the test can set it before the resolver creates or uses the provider instance.
		 * It must be set before any query or openFile.
		 */
		static java.io.File dir;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			final MatrixCursor c = new MatrixCursor(projection);
			// A uri ending in "children" lists every file in dir. Any other uri yields one row for
			// its own document id.
			for (String id : "children".equals(uri.getLastPathSegment()) ? dir.list() : new String[] {DocumentsContract.getDocumentId(uri)}) {
				final Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// Every column except the mime type gets the id itself. The mime type is a
					// directory for "tickets" and image/jpeg for everything else.
					row[i] = !DocumentsContract.Document.COLUMN_MIME_TYPE.equals(projection[i]) ? id
							: "tickets".equals(id) ? DocumentsContract.Document.MIME_TYPE_DIR : "image/jpeg";
				}
				c.addRow(row);
			}
			return c;
		}

		/** DocumentsContract.createDocument: the new document's Uri. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			final Bundle out = new Bundle();
			// The new document's id is its display name under the given tree. openFile then maps
			// that id to the file of the same name in dir.
			out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(
					extras.getParcelable(DocumentsContract.EXTRA_URI), extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// The document id names a file in dir, opened in the requested mode.
			return ParcelFileDescriptor.open(new java.io.File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri) {
			// Only query, call and openFile take part in the test. The other operations answer
			// nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * PrintConnect's answer to a service intent, sent through its receiver's binder as another process sends it
	 * (Robolectric's ResultReceiver.send keeps to the copy it is called on).
	 */
	private static void answer(Intent service, int resultCode) throws Exception {
		final Parcel parcel = Parcel.obtain();
		((ResultReceiver) service.getParcelableExtra("com.zebra.printconnect.PrintService.RESULT_RECEIVER")).writeToParcel(parcel, 0);
		// Rewinds the parcel so the binder just written can be read.
		parcel.setDataPosition(0);
		com.android.internal.os.IResultReceiver.Stub.asInterface(parcel.readStrongBinder()).send(resultCode, new Bundle());
		parcel.recycle();
	}

	@Test
	public void theTicketIsPrintedByPrintConnectThenTheBonSent() throws Exception {
		final Intent intent = bonOfOrdre();
		// PrintConnect's print service is installed
		final android.content.pm.ServiceInfo printService = new android.content.pm.ServiceInfo();
		printService.packageName = "com.zebra.printconnect";
		printService.name = "com.zebra.printconnect.print.GraphicPrintService";
		// Registers the print service so the app finds it installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(printService);
		// The folder that the picker offers
		Robolectric.setupContentProvider(Folder.class, "org.example.folders");
		Folder.dir = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "tickets");
		Folder.dir.mkdirs();

		final BonDetailActivity bon = open(BonDetailActivity.class, intent);
		final Fragment general = loaded(bon);
		((RadioGroup) general.getView().findViewById(R.id.interventionRadios)).check(R.id.intervSite);
		shadowOf(bon).clickMenuItem(R.id.send);
		idle();
		// The neutral button of the send dialog prints the ticket before sending.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();

		// No folder yet: the user picks one
		final Intent picker = shadowOf(bon).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		// The picker returns the "tickets" tree. Ticket files are then created and written through
		// Folder, ending up in Folder.dir.
		shadowOf(bon).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri("org.example.folders", "tickets")));

		// PrintConnect answers the printer status, then prints the ticket file it is named
		final Intent status = shadowOf(bon).getNextStartedService();
		assertEquals("com.zebra.printconnect.print.GetPrinterStatusService", status.getComponent().getClassName());
		// The print intent is only fetched after the status answer, since the app starts printing
		// only once a status of 0 comes back.
		answer(status, 0);
		final Intent print = shadowOf(bon).getNextStartedService();
		assertEquals("com.zebra.printconnect.print.GraphicPrintService", print.getComponent().getClassName());
		// The app names the file it wrote in the print intent, and the file is read from the
		// picked folder.
		final java.io.File ticket = new java.io.File(Folder.dir, print.getStringExtra("com.zebra.printconnect.PrintService.GRAPHIC_FILE_NAME"));
		// As wide as the configuration's ticket, printed with its margin
		assertEquals(576, android.graphics.BitmapFactory.decodeFile(ticket.getPath()).getWidth());
		assertEquals(10, print.getIntExtra("com.zebra.printconnect.PrintService.GRAPHIC_FILE_MARGIN_RIGHT", 0));
		// Answering the print with 0 lets the app go on with sending.
		answer(print, 0);
		idle();

		// Printed: the sending goes on
		assertEquals("OT-0001 Réparation du four", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
