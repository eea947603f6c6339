/*
 * Shows one attachment row, given by a content URI, so the user can edit its name and description
 * or delete it. newInstance stores the URI and title, onCreate reads them, and onCreateDialog
 * starts a background query and builds the dialog around the inflated view. A ViewSwitcher shows a
 * loading child until the task's onPostExecute fills the views and calls showNext.
 * onSaveInstanceState records whether that switch happened, and the recreated dialog uses this to
 * pick which query to run. OK writes the edited text back through the ContentResolver.
 */
package ch.idinfo.android.work.bon.attachment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;

import ch.idinfo.android.lib.ui.dialog.ReallyRemoveDialogFragment;
import ch.idinfo.android.work.R;

public class BonDetailAttachmentNomDescDialog extends DialogFragment {

    /**
     * The values go into the arguments Bundle, not fields, so a fragment the framework re-creates
     * gets the same uri and title; onCreate reads them back under these same keys.
     */
    public static BonDetailAttachmentNomDescDialog newInstance(Uri uri, String title) {
        BonDetailAttachmentNomDescDialog dialog = new BonDetailAttachmentNomDescDialog();
        Bundle arguments = new Bundle(2);
        arguments.putParcelable("uri", uri);
        arguments.putString("title", title);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Row URI of the attachment, used for the query, the update on OK and the delete request.
     */
    private Uri mUri;
    private String mTitle;
    /**
     * These view references are set in onCreateDialog and read later by the task callbacks,
     * onSaveInstanceState and the button listeners.
     */
    private ImageView mThumbnail;
    private TextView mNom;
    private TextView mDescription;
    private ViewSwitcher mLoadingSwitcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUri = getArguments().getParcelable("uri");
        mTitle = getArguments().getString("title");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The content is shown once the first load has ended
        outState.putBoolean("loaded", mLoadingSwitcher.getDisplayedChild() == 1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null parent is enough because AlertDialog.Builder.setView attaches the view to the
        // dialog.
        View dialogView = View.inflate(getActivity(), R.layout.activity_bon_detail_attachment_nom_desc, null);
        mLoadingSwitcher = (ViewSwitcher) dialogView.findViewById(R.id.loading_switcher);
        mNom = (TextView) dialogView.findViewById(R.id.nom);
        mDescription = (TextView) dialogView.findViewById(R.id.description);
        mThumbnail = (ImageView) dialogView.findViewById(R.id.thumbnail);
        // Taken here on the main thread: the fragment may be detached (device rotated) before a
        // task below runs, and getActivity() is null then.
        final ContentResolver resolver = getActivity().getContentResolver();

        // On recreation after the first load only the thumbnail is reloaded. Name and description
        // are left to the restored view state, so text typed before the recreation is not
        // overwritten from the database.
        if (savedInstanceState != null && savedInstanceState.getBoolean("loaded")) {
            // The result array has one slot, the decoded Bitmap; doInBackground runs off the main
            // thread and onPostExecute runs on it.
            new AsyncTask<Void, Void, Object[]>() {
                @Override
                protected Object[] doInBackground(Void... params) {
                    // Only the thumbnail column is asked for, so it is blob index 0.
                    Cursor cursor = resolver.query(mUri, new String[]{"thumbnail"}, null, null, null);
                    try {
                        // An empty cursor means the row does not exist; the exception is thrown on
                        // the background thread.
                        if (cursor.moveToFirst()) {
                            byte[] thumbnailBytes = cursor.getBlob(0);
                            return new Object[] { BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length) };
                        } else {
                            throw new IllegalStateException("Cannot find " + mUri);
                        }
                    } finally {
                        // Closing in finally releases the cursor both after a decode and after the
                        // throw.
                        cursor.close();
                    }
                }

                @Override
                protected void onPostExecute(Object[] result) {
                    mThumbnail.setImageBitmap((Bitmap) result[0]);
                    // showNext moves from child 0 (loading) to child 1 (content), the index that
                    // onSaveInstanceState tests.
                    mLoadingSwitcher.showNext();
                }
            }.execute();

        } else {
            new AsyncTask<Void, Void, Object[]>() {
                @Override
                protected Object[] doInBackground(Void... voids) {
                    // The projection order fixes the indexes read below: nom 0, description 1,
                    // thumbnail 2.
                    Cursor cursor = resolver.query(mUri,
                            new String[]{
                                    "nom",
                                    "description",
                                    "thumbnail",
                            }, null, null, null);
                    try {
                        if (cursor.moveToFirst()) {
                            String nom = cursor.getString(0);
                            String description = cursor.getString(1);

                            // Decode thumbnail
                            byte[] thumbnailBytes = cursor.getBlob(2);
                            Bitmap thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);

                            // The slots follow the projection order, and onPostExecute casts them
                            // by the same positions.
                            return new Object[]{
                                    nom,
                                    description,
                                    thumbnail,
                            };
                        } else {
                            throw new IllegalStateException("Cannot find " + mUri);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                @Override
                protected void onPostExecute(Object[] result) {
                    mNom.setText((String) result[0]);
                    mDescription.setText((String) result[1]);
                    mThumbnail.setImageBitmap((Bitmap) result[2]);
                    mLoadingSwitcher.showNext();
                }
            }.execute();
        }

        // AlertDialog buttons dismiss the dialog after their listener runs, so Cancel needs no
        // code.
        return new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setView(dialogView)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues values = new ContentValues(2);

                        // Both columns are written from the current text even when unchanged.
                        values.put("nom", mNom.getText().toString());
                        values.put("description", mDescription.getText().toString());
                        // No selection is passed, so the update touches only the row that mUri
                        // names.
                        getActivity().getContentResolver().update(mUri, values, null, null);
                    }
                })
                .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNeutralButton(R.string.Supprimer, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion is passed to ReallyRemoveDialogFragment with the same uri and
                        // title plus a confirmation message, shown as a separate dialog while this
                        // one closes.
                        ReallyRemoveDialogFragment.newReallyRemoveDialog(mUri, mTitle,
                                getString(R.string.VoulezVousVraimentSupprimerCettePieceJointe)).show(getFragmentManager(), null);
                    }
                })
                .create();
    }
}
