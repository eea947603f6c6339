/*
 * Renders a bon as a ticket image and hands it to an external print service. print() loads the
 * logo, the ticket configuration and the bon's data from the content provider into fields. It then
 * calls drawTicket(), which stacks logo, header, product rows, activity rows, signature and footer
 * on one canvas and returns the height used. The bitmap is then cropped or redrawn to fit and
 * written as bon_ticket.jpg into the tickets directory tree. sendPrinter() comes afterwards: it
 * queries printer status first, and only in that reply asks the graphic print service to print the
 * file, passing the margin read by print().
 */
package ch.idinfo.android.work.bon;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.work.C;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

import java.io.FileOutputStream;
import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Fields are filled by print(); sendPrinter() reads mTicketMargin, so it depends on print() having
 * run on the same instance.
 */
public class BonPrintAdapter {
	private final Context mContext;
	private final Uri mTicketsDir;
	private final int mBonId;
	/**
	 * Stays null when the logo row is absent or its blob is empty; drawTicket() then skips the
	 * logo block.
	 */
	private Bitmap mTicketLogo;
	private String mTicketHeader;
	private String mTicketFooter;
	/**
	 * Width of the ticket bitmap in pixels; every layout in drawTicket() wraps to this width.
	 */
	private int mTicketWidth;
	/**
	 * Not used for drawing; it is sent as the right margin of the graphic print request.
	 */
	private int mTicketMargin;
	/**
	 * X position of the quantity and duration column, and also the wrap width of the labels to its
	 * left.
	 */
	private int mTicketQteX;
	private String mMobiCompanyCode;
	/**
	 * Drawing target of drawTicket(); print() replaces it with a cropped or taller copy after the
	 * first pass.
	 */
	private Bitmap mBitmap;

	// Var
	private final ProgressDialog mPrintingDlg;
	/**
	 * Receives the final result of the graphic print request, not the status query.
	 */
	private final ResultReceiver mResultReceiver;
	// Proprietes du bon
	private String mNumero;
	private DateTime mDateDebut;
	private DateTime mDateFin;
	private String mRemarque;
	private String mOrdreLibelle;
	private String mOrdreDescription;
	private String mOrdreRemarque;
	private String mClient;
	private String mDossierNumero;
	private String mDossierTitre;
	private String mDossierDesignation;
	private String mEmploye;
	private String mMachine;
	private Bitmap mSignature;

	/**
	 * The progress dialog is built non-cancelable but not shown here; callers reach it through
	 * getPrintingDlg().
	 */
	public BonPrintAdapter(Context context, Uri ticketsDir, int bonId, ResultReceiver resultReceiver) {
		mContext = context;
		mTicketsDir = ticketsDir;
		mBonId = bonId;
		mResultReceiver = resultReceiver;
		mPrintingDlg = new ProgressDialog(mContext);
		mPrintingDlg.setTitle(mContext.getString(R.string.Impression));
		mPrintingDlg.setMessage(mContext.getString(R.string.MsgImpressionEnCours));
		mPrintingDlg.setCancelable(false);
	}

	/**
	 * Runs provider queries, drawing and file I/O on the calling thread; throws
	 * IllegalStateException when the configuration row is missing, the tickets directory or file
	 * cannot be obtained, or the write fails.
	 */
	public void print() {
		// Logo
		Cursor cursor = mContext.getContentResolver()
				.query(WorkContract.Logo.CONTENT_URI, new String[] {"logo"}, null,
				       null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					byte[] logo = cursor.getBlob(0);
					if (logo != null && logo.length > 0) {
						mTicketLogo = BitmapFactory.decodeByteArray(logo, 0, logo.length);
					}
				}
			}
			finally {
				cursor.close();
			}
		}
		// Config
		cursor = mContext.getContentResolver()
				.query(WorkContract.Config.CONTENT_URI,
				       new String[] {"ticket_header", "ticket_footer",
				                     "ticket_width", "ticket_margin",
				                     "ticket_qte_x", "mobiCompanyCode"},
				       null, null, null);
		// Unlike the logo, the configuration is required: a null cursor or an empty result aborts
		// printing.
		if (cursor == null) {
			throw new IllegalStateException("Cannot get conf");
		}
		try {
			if (!cursor.moveToFirst()) {
				throw new IllegalStateException("Cannot get conf");
			}
			// A null header or footer falls back to a template whose %TAG% placeholders are filled
			// later by replaceTags().
			if (cursor.isNull(0)) {
				mTicketHeader =
						"N° Bon : %NUMERO%\n%DATE_FIN%\nClient :\n%CLIENT%\nDossier :\n%DOSSIER_NUMERO%\n%DOSSIER_DESIGNATION%\n---------------------------------------------------------";
			}
			else {
				mTicketHeader = cursor.getString(0);
			}
			if (cursor.isNull(1)) {
				mTicketFooter =
						"---------------------------------------------------------\nMachine : %MACHINE%\nEmployé : %EMPLOYE%\nAvec nos remerciements.";
			}
			else {
				mTicketFooter = cursor.getString(1);
			}
			// Zero counts as unset, so a stored ticket_width of 0 gives the same 460 as a null
			// one; the next two settings follow the same rule.
			if (cursor.isNull(2) || cursor.getInt(2) == 0) {
				mTicketWidth = 460;
			}
			else {
				mTicketWidth = cursor.getInt(2);
			}
			if (cursor.isNull(3) || cursor.getInt(3) == 0) {
				mTicketMargin = 110;
			}
			else {
				mTicketMargin = cursor.getInt(3);
			}
			if (cursor.isNull(4) || cursor.getInt(4) == 0) {
				mTicketQteX = 250;
			}
			else {
				mTicketQteX = cursor.getInt(4);
			}
			if (cursor.isNull(5)) {
				mMobiCompanyCode = "00000000";
			}
			else {
				mMobiCompanyCode = cursor.getString(5);
			}
		}
		finally {
			cursor.close();
		}
		// Bon
		Uri ordreUri = null;
		Uri dossierUri = null;
		cursor = mContext.getContentResolver()
				.query(ContentUris.withAppendedId(WorkContract.Bons.CONTENT_URI, mBonId),
				       new String[] {"ordre_id", "dossier_id",
				                     "numero", "date_debut",
				                     "date_fin", "remarque",
				                     "signature"}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// A bon is read either through its dossier or through its ordre: a null
					// dossier_id selects the ordre path, otherwise only the dossier is loaded.
					if (cursor.isNull(1)) {
						ordreUri = ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, cursor.getInt(0));
					}
					else {
						dossierUri = ContentUris.withAppendedId(WorkContract.Dossiers.CONTENT_URI, cursor.getInt(1));
					}
					mNumero = cursor.getString(2);
					mDateDebut = new DateTime(cursor.getLong(3));
					mDateFin = new DateTime(cursor.getLong(4));
					mRemarque = cursor.getString(5);
					if (!cursor.isNull(6)) {
						byte[] signature = cursor.getBlob(6);
						mSignature = BitmapFactory.decodeByteArray(signature, 0, signature.length);
					}
				}
			}
			finally {
				cursor.close();
			}
		}
		// Ordre path: client, dossier and employee all come from the ordre row, and the machine is
		// the ref1 of its unique article when one is linked.
		if (ordreUri != null) {
			Uri articleUri = null;
			cursor = mContext.getContentResolver()
					.query(ordreUri,
					       new String[] {"libelle", "description",
					                     "remarque", "client_nom_affiche",
					                     "dossier_numero", "dossier_titre",
					                     "dossier_designation_html",
					                     "employe_nom_affiche",
					                     "article_unique_id"}, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						mOrdreLibelle = cursor.getString(0);
						mOrdreDescription = cursor.getString(1);
						mOrdreRemarque = cursor.getString(2);
						mClient = cursor.getString(3);
						mDossierNumero = cursor.getString(4);
						mDossierTitre = cursor.getString(5);
						mDossierDesignation = C.removeHtml(cursor.getString(6));
						mEmploye = cursor.getString(7);
						if (!cursor.isNull(8)) {
							articleUri = ContentUris.withAppendedId(WorkContract.ArticlesUniques.CONTENT_URI,
							                                        cursor.getInt(8));
						}
					}
				}
				finally {
					cursor.close();
				}
			}
			if (articleUri != null) {
				cursor = mContext.getContentResolver()
						.query(articleUri, new String[] {"ref1"}, null, null, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							mMachine = cursor.getString(0);
						}
					}
					finally {
						cursor.close();
					}
				}
			}
		}
		else if (dossierUri != null) {
			// Dossier path: the client name comes from the linked identite, and the employee is
			// the name of the device account.
			Uri identiteUri = null;
			cursor = mContext.getContentResolver()
					.query(dossierUri, new String[] {"numero", "titre",
					                                 "designation_html",
					                                 "identite_id"}, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						mDossierNumero = cursor.getString(0);
						mDossierTitre = cursor.getString(1);
						mDossierDesignation = C.removeHtml(cursor.getString(2));
						if (!cursor.isNull(3)) {
							identiteUri = ContentUris.withAppendedId(WorkContract.Identites.CONTENT_URI, cursor.getInt(3));
						}
					}
				}
				finally {
					cursor.close();
				}
			}
			if (identiteUri != null) {
				cursor = mContext.getContentResolver()
						.query(identiteUri, new String[] {"nom_affiche"}, null, null, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							mClient = cursor.getString(0);
						}
					}
					finally {
						cursor.close();
					}
				}
			}
			mEmploye = AuthUtils.getAccountSilently(mContext).name;
		}
		// Construction du ticket
		mBitmap = Bitmap.createBitmap(mTicketWidth, 5000, Bitmap.Config.ARGB_8888);
		// First pass draws into a 5000-pixel-tall bitmap to measure the content. Heights that fit
		// are cropped to height + 100, e.g. 1200 gives a 1300-row image; if height + 100 exceeds
		// 5000, e.g. 4950 gives 5050, content past row 5000 was clipped, so a bitmap of that size
		// is allocated and the ticket is drawn again.
		int height = drawTicket();
		if (height + 100 > 5000) {
			mBitmap = Bitmap.createBitmap(mTicketWidth, height + 100, Bitmap.Config.ARGB_8888);
			drawTicket();
		}
		else {
			mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mTicketWidth, height + 100);
		}
		// Ecriture dans le fichier JPG
		DocumentFile ticketsDir = DocumentFile.fromTreeUri(mContext, mTicketsDir);
		if (ticketsDir == null) {
			throw new IllegalStateException("Cannot get ticketsDir");
		}
		// An existing file is reused so the name stays bon_ticket.jpg, the name sendPrintConnect()
		// passes to the print service.
		DocumentFile ticketJpg = ticketsDir.findFile("bon_ticket.jpg");
		if (ticketJpg == null) {
			ticketJpg = ticketsDir.createFile("image/jpg", "bon_ticket.jpg");
		}
		if (ticketJpg == null) {
			throw new IllegalStateException("Cannot get ticketJpg");
		}
		ParcelFileDescriptor parcelFileDescriptor = null;
		FileOutputStream output = null;
		try {
			parcelFileDescriptor = mContext.getContentResolver()
					.openFileDescriptor(ticketJpg.getUri(), "w");
			output = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
			// Quality 100 is the highest JPEG quality.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
		}
		catch (IOException ex) {
			Log.e("Work", ex.getMessage(), ex);
			throw new IllegalStateException("Cannot write ticketJpg", ex);
		}
		finally {
			// The stream is closed before its descriptor; close errors are only logged so they
			// don't hide an earlier exception.
			if (output != null) {
				try {
					output.close();
				}
				catch (IOException ioex) {
					Log.e("Work", ioex.getMessage(), ioex);
				}
			}
			if (parcelFileDescriptor != null) {
				try {
					parcelFileDescriptor.close();
				}
				catch (IOException ioex) {
					Log.e("Work", ioex.getMessage(), ioex);
				}
			}
		}
	}

	/**
	 * Each block draws at the canvas origin and then translates the canvas down by its own height,
	 * adding the same amount to y, so the return value is the total content height. The white fill
	 * matters because print() may call this a second time on a new bitmap.
	 */
	private int drawTicket() {
		int x, y = 0, lorigin;
		Layout layout;
		Canvas canvas = new Canvas(mBitmap);
		canvas.drawColor(Color.WHITE);
		TextPaint paint = new TextPaint();
		paint.setTypeface(Typeface.DEFAULT);
		paint.setColor(Color.BLACK);
		paint.setTextSize(25);
		int fw, fh;
		// Logo
		if (mTicketLogo != null) {
			// Logos wider than half the ticket are scaled to half its width, keeping aspect ratio:
			// on a 460-pixel ticket a 300x120 logo becomes 230x92 and is centred at x = 115.
			if (mTicketLogo.getWidth() > (int) (0.5 * mBitmap.getWidth())) {
				fw = (int) (0.5 * mBitmap.getWidth());
				fh = (int) (mTicketLogo.getHeight() * ((double) fw / mTicketLogo.getWidth()));
			}
			else {
				fw = mTicketLogo.getWidth();
				fh = mTicketLogo.getHeight();
			}
			x = (mBitmap.getWidth() - fw) / 2;
			canvas.drawBitmap(mTicketLogo, null, new Rect(x, 0, x + fw, fh), null);
			canvas.translate(0, fh);
			y += fh;
		}
		// Ticket header
		if (!TextUtils.isEmpty(mTicketHeader)) {
			// Tags are replaced before splitting, so a value containing newlines yields extra
			// lines; each line is laid out on its own and wraps at the ticket width.
			for (String l : replaceTags(mTicketHeader).split("\n")) {
				layout = new StaticLayout(l, paint, mBitmap.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
				layout.draw(canvas);
				canvas.translate(0, layout.getHeight());
				y += layout.getHeight();
			}
		}
		// Détails
		y += drawProduits(canvas, paint);
		y += drawActivites(canvas, paint);
		// Signature
		if (mSignature != null) {
			// The signature is scaled to 100 pixels high, keeping its ratio, and right-aligned
			// with a 50-pixel gap: a 400x200 image becomes 200 wide and starts at 460 - 200 - 50 =
			// 210.
			fh = 100;
			fw = (int) (mSignature.getWidth() * ((double) fh / mSignature.getHeight()));
			lorigin = mBitmap.getWidth() - fw - 50;
			canvas.drawBitmap(mSignature, null, new Rect(lorigin, 0, lorigin + fw, fh), null);
			canvas.translate(0, fh);
			y += fh;
		}
		// Ticket footer
		if (!TextUtils.isEmpty(mTicketFooter)) {
			for (String l : replaceTags(mTicketFooter).split("\n")) {
				layout = new StaticLayout(l, paint, mBitmap.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
				layout.draw(canvas);
				canvas.translate(0, layout.getHeight());
				y += layout.getHeight();
			}
		}
		return y;
	}

	/**
	 * Draws one row per product of the bon with positive quantity, in insertion order, and returns
	 * the height it moved the canvas so drawTicket() keeps y in step.
	 */
	private int drawProduits(Canvas canvas, TextPaint paint) {
		int y = 0;
		Layout layout;
		String libelle, quantite;
		Cursor cursor = mContext.getContentResolver()
				.query(WorkContract.BonProduitsJoinProduits.CONTENT_URI, new String[] {
						"produits.nom", "produits.unite_abr",
						"bon_produits.quantite",
						"bon_produits.lieu_pesage_id",
						"bon_produits.numero_bon_pesage",
						"bon_produits.designation"},
				       "bon_id = ? and bon_produits.quantite > 0",
				       new String[] {Integer.toString(mBonId)}, "bon_produits._id asc");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// A non-empty designation on the bon line takes precedence over the product
					// name.
					libelle = cursor.getString(5);
					if (libelle == null || libelle.isEmpty()) {
						libelle = cursor.getString(0);
					}
					libelle += " :";
					if (cursor.isNull(1)) {
						// %8.2f right-aligns in eight characters using the default locale's
						// separator: 3.5 becomes "    3.50", and with a unit "    3.50 kg".
						quantite = String.format("%8.2f", cursor.getDouble(2));
					}
					else {
						quantite = String.format("%8.2f %s", cursor.getDouble(2), cursor.getString(1));
					}
					// The label wraps within mTicketQteX so it never runs into the quantity
					// column.
					layout = new StaticLayout(libelle, paint, mTicketQteX, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f,
					                          true);
					layout.draw(canvas);
					// Moving to the last line's baseline lets the quantity sit on the same
					// baseline as the label's last line; the later descent translate restores the
					// full layout height.
					canvas.translate(0, layout.getHeight() - paint.descent());
					// Monospace keeps the quantity digits aligned from row to row; the default
					// typeface is restored so later labels are unaffected.
					paint.setTypeface(Typeface.MONOSPACE);
					canvas.drawText(quantite, mTicketQteX, 0f, paint);
					paint.setTypeface(Typeface.DEFAULT);
					canvas.translate(0, paint.descent());
					y += layout.getHeight();
					// When a weighing place is set, a second line shows its abbreviation followed
					// by the bon_produits weighing number.
					if (!cursor.isNull(3)) {
						Cursor cursorPesage = mContext.getContentResolver()
								.query(ContentUris.withAppendedId(WorkContract.LieuxPesage.CONTENT_URI,
								                                  cursor.getInt(3)),
								       new String[] {"abrege"}, null, null, null);
						if (cursorPesage != null) {
							try {
								if (cursorPesage.moveToFirst()) {
									canvas.translate(0, -paint.ascent());
									canvas.drawText(cursorPesage.getString(0) + " " + cursor.getString(4), 0, 0, paint);
									y += -paint.ascent();
								}
							}
							finally {
								cursorPesage.close();
							}
						}
					}
					// A fixed 10-pixel gap separates rows, counted in y like every translate.
					canvas.translate(0, 10);
					y += 10;
				}
			}
			finally {
				cursor.close();
			}
		}
		return y;
	}

	/**
	 * Draws every activity of the bon ordered by task sequence, with the billed minutes in the
	 * mTicketQteX column, and returns the height used.
	 */
	private int drawActivites(Canvas canvas, TextPaint paint) {
		int y = 0;
		Layout layout;
		String libelle, duree;
		Cursor cursor = mContext.getContentResolver()
				.query(WorkContract.BonActivitesJoinTaches.CONTENT_URI,
				       new String[] {"taches.nom",
				                     "duree_facturee"},
				       "bon_id = ?",
				       new String[] {Integer.toString(mBonId)}, "taches.seq asc");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					libelle = cursor.getString(0) + " :";
					// Minutes become a Duration and then a period before formatting, so 90 minutes
					// is formatted as 1 hour 30 minutes.
					duree = C.TIME_FORMATTER.print(Duration.standardMinutes(cursor.getLong(1))
							.toPeriod());
					layout = new StaticLayout(libelle, paint, mTicketQteX, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f,
					                          true);
					layout.draw(canvas);
					canvas.translate(0, layout.getHeight() - paint.descent());
					canvas.drawText(duree, mTicketQteX, 0f, paint);
					canvas.translate(0, paint.descent());
					canvas.translate(0, 10);
					// Matches the translations above: layout height minus descent, plus descent,
					// plus the 10-pixel gap.
					y += layout.getHeight() + 10;
				}
			}
			finally {
				cursor.close();
			}
		}
		return y;
	}

	/**
	 * Each missing value gets a fixed fallback, and either date tag uses the current time when its
	 * date is null. DATE_FIN prints a four-digit year, DATE_DEBUT two. Header and footer call this
	 * separately, so their "now" may differ.
	 */
	private String replaceTags(String s) {
		String now = DateTime.now().toString("dd.MM.yy HH:mm");
		// Literal replacement: values may contain '$' or '\'
		return s
				.replace("%NUMERO%", mNumero != null ? mNumero : "N/A")
				.replace("%DATE_DEBUT%", mDateDebut != null ? mDateDebut.toString("dd.MM.yy HH:mm") : now)
				.replace("%DATE_FIN%", mDateFin != null ? mDateFin.toString("dd.MM.yyyy HH:mm") : now)
				.replace("%REMARQUE%", mRemarque != null ? mRemarque : "Aucune")
				.replace("%ORDRE_LIBELLE%", mOrdreLibelle != null ? mOrdreLibelle : "Aucun")
				.replace("%ORDRE_DESCRIPTION%", mOrdreDescription != null ? mOrdreDescription : "")
				.replace("%ORDRE_REMARQUE%", mOrdreRemarque != null ? mOrdreRemarque : "")
				.replace("%CLIENT%", mClient != null ? mClient : "Sans")
				.replace("%DOSSIER_NUMERO%", mDossierNumero != null ? mDossierNumero : "Sans")
				.replace("%DOSSIER_TITRE%", mDossierTitre != null ? mDossierTitre : "")
				.replace("%DOSSIER_DESIGNATION%", mDossierDesignation != null ? mDossierDesignation : "")
				.replace("%EMPLOYE%", mEmploye != null ? mEmploye : "Sans")
				.replace("%MACHINE%", mMachine != null ? mMachine : "Aucune");
	}

	/**
	 * Expects bon_ticket.jpg to have been written by print() beforehand.
	 */
	public void sendPrinter() {
		sendPrintConnect();
	}

	private void sendPrintConnect() {
		Intent intent = new Intent();
		// The status service is asked first; its reply, whatever the result code, triggers the
		// graphic print request.
		intent.setComponent(
				new ComponentName("com.zebra.printconnect", "com.zebra.printconnect.print.GetPrinterStatusService"));
		intent.putExtra("com.zebra.printconnect.PrintService.RESULT_RECEIVER", buildIPCSafeReceiver(
				new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						Intent intent = new Intent();
						intent.setComponent(new ComponentName("com.zebra.printconnect",
						                                      "com.zebra.printconnect.print.GraphicPrintService"));
						intent.putExtra("com.zebra.printconnect.PrintService.GRAPHIC_FILE_NAME", "bon_ticket.jpg");
						// The image is sent rotated by 180 degrees with the configured right
						// margin.
						intent.putExtra("com.zebra.printconnect.PrintService.GRAPHIC_FILE_ROTATION", 180);
						intent.putExtra("com.zebra.printconnect.PrintService.GRAPHIC_FILE_MARGIN_RIGHT", mTicketMargin);
						intent.putExtra("com.zebra.printconnect.PrintService.RESULT_RECEIVER",
						                buildIPCSafeReceiver(mResultReceiver));
						mContext.startService(intent);
					}
				}));
		mContext.startService(intent);
	}

	/**
	 * Writes the receiver to a parcel and reads back a plain ResultReceiver wrapping the same
	 * binder, so the other process never has to unparcel the anonymous subclass; results sent to
	 * the copy still reach the parent's onReceiveResult.
	 */
	private ResultReceiver buildIPCSafeReceiver(ResultReceiver parent) {
		ResultReceiver receiver;
		Parcel parcel = Parcel.obtain();
		parent.writeToParcel(parcel, 0);
		// The parcel must be rewound before reading, or createFromParcel would start past the
		// written data.
		parcel.setDataPosition(0);
		receiver = ResultReceiver.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return receiver;
	}

	/**
	 * The dialog is never shown or dismissed in this class; callers manage it around print() and
	 * sendPrinter().
	 */
	public ProgressDialog getPrintingDlg() {
		return mPrintingDlg;
	}
}
