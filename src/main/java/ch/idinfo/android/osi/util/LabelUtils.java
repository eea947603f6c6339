/*
 * Turns the label ids attached to a patient and a task into small icon bitmaps for display.
 * getImages walks the patient's label ids and then the task's, asking getBitmapFromLabelTable for
 * each one. It keeps that order and skips ids that have no row in the labels table. Each bitmap is
 * decoded from a drawable resource whose name is derived from the label's icon reference, then
 * scaled to 40 by 40 pixels.
 */
package ch.idinfo.android.osi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.rest.patient.Patient;
import ch.idinfo.rest.planif.Label;
import ch.idinfo.rest.planif.Tache;

import java.util.ArrayList;

/**
 * Utilitaire pour la gestion des labels (icones).
 */
public class LabelUtils {

	/**
	 * Retourne les labels (icones) du patient et de la tache.
	 */
	public static ArrayList<Bitmap> getImages(Context context, Database db, Patient patient, Tache tache) {

		// Duplicate ids produce duplicate bitmaps. A null patient, task or id array contributes
		// nothing, so the list may be empty but is never null.
		ArrayList<Bitmap> labelBitmaps = new ArrayList<Bitmap>();
		int labelId;

		//
		// Patient
		//
		if (patient != null) {
			Integer[] patientLabels = patient.getLabelIds();
			if (patientLabels != null) {
				for (int i = 0; i < patientLabels.length; i++) {
					labelId = patientLabels[i];
					Bitmap labelBitmap = getBitmapFromLabelTable(context, db, labelId);
					if (labelBitmap != null) {
						labelBitmaps.add(labelBitmap);
					}
				}
			}
		}

		//
		// Tache
		//
		if (tache != null) {
			Integer[] tacheLabels = tache.getLabelIds();
			if (tacheLabels != null) {
				for (int i = 0; i < tacheLabels.length; i++) {
					labelId = tacheLabels[i];
					Bitmap labelBitmap = getBitmapFromLabelTable(context, db, labelId);
					if (labelBitmap != null) {
						labelBitmaps.add(labelBitmap);
					}
				}
			}
		}

		return labelBitmaps;
	}

	/**
	 * Retourne le drawable du label, à partir de l'ID du label, depuis la table labels (icones).
	 */
	public static Bitmap getBitmapFromLabelTable(Context context, Database db, int labelId) {

		Label label = db.getLabel(labelId);
		if (label != null) {
			String refIcon = label.getRrefIcone();
			// Drops the first four characters and turns dots into underscores to fit Android
			// resource naming; for example 'abcdicon.sm' becomes 'icon_sm'.
			refIcon = refIcon.substring(4);
			refIcon = refIcon.replace(".", "_");
			// getIdentifier returns 0 when no drawable has that name, which selects the fallback
			// branch.
			int dId = context.getResources().getIdentifier(refIcon, "drawable", context.getPackageName());
			if (dId > 0) {
				Bitmap drawable = BitmapFactory.decodeResource(context.getResources(), dId);
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(drawable, 40, 40, true);
				return resizedBitmap;
			}
			else {
				Log.v("osimobile", "NOT found: label=" + label.getNom() + ":" + label.getRrefIcone().substring(4) +
						"(" + Integer.toString(labelId) + ")");
				// Unresolved icons fall back to R.drawable.unknown, so the label still shows a
				// placeholder of the same 40 by 40 size.
				Bitmap drawable = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown);
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(drawable, 40, 40, true);
				return resizedBitmap;
			}
		}

		// Null only when the label id is not in the table, and getImages then leaves it out.
		return null;
	}
}
