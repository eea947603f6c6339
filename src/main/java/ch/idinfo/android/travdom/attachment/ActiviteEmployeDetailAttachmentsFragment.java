/*
 * Lists the photo attachments of one activity in a list or grid, filled by a CursorLoader that
 * queries the ActiviteAttachments provider for rows with that activity id. The add_photo menu item
 * opens TakeOrImportPhotoDialogFragment with this fragment as its target. A new photo arrives
 * either through onActivityResult, which copies a gallery image or the file named by mPhotoPathTmp
 * into a per-activity attachments directory, or through onPhotoTaken, which keeps the file where
 * it is. Each successful path makes a thumbnail, inserts a row and opens the name and description
 * dialog for it; tapping a list item reopens that dialog for its row. mPhotoPathTmp is carried
 * across recreation through the saved instance state.
 */
package ch.idinfo.android.travdom.attachment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.lib.ui.fragment.TakeOrImportPhotoDialogFragment;
import ch.idinfo.android.lib.util.Bitmaps;
import ch.idinfo.android.travdom.C;
import ch.idinfo.android.travdom.R;
import ch.idinfo.android.travdom.provider.TravDomContract;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.joda.time.DateTime;

public class ActiviteEmployeDetailAttachmentsFragment extends Fragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, TakeOrImportPhotoDialogFragment.Callbacks {

    /**
     * Read from the arguments in onCreate; used as the loader's selection argument, the
     * attachments subdirectory name and the activite_id of every inserted row.
     */
    private int mActiviteId;
    /**
     * Restored from and saved to the instance state under "photoPathTmp"; in the request code 1
     * branch it is the source file copied into the attachments directory.
     */
    private File mPhotoPathTmp;
    private AbsListView mListView;
    private ActiviteDetailAttachmentsAdapter mAdapter;

    /**
     * The id goes into the arguments Bundle under "activiteId", the key onCreate reads, so it is
     * still there when the system recreates the fragment through the no-argument constructor.
     */
    public static ActiviteEmployeDetailAttachmentsFragment newInstance(int activiteId) {
        final ActiviteEmployeDetailAttachmentsFragment fragment = new ActiviteEmployeDetailAttachmentsFragment();
        final Bundle args = new Bundle(1);
        args.putInt("activiteId", activiteId);
        fragment.setArguments(args);
        return fragment;
    }

    public ActiviteEmployeDetailAttachmentsFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActiviteId = getArguments().getInt("activiteId");
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_activite_employe_attachments, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_simple_list_or_grid, container, false);

        // View
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        final View emptyView = view.findViewById(android.R.id.empty);
        mListView.setEmptyView(emptyView);

        // Adapter
        mAdapter = new ActiviteDetailAttachmentsAdapter();
        mListView.setAdapter(mAdapter);

        // Listener
        mListView.setOnItemClickListener(this);

        // Loader id 0 with this fragment as callbacks; on recreation the existing loader is reused
        // and its cursor is delivered to onLoadFinished again.
        getLoaderManager().initLoader(0, null, this);

        // Must run after setEmptyView, because setEmptyText reads the empty view back from
        // mListView and casts it to TextView.
        setEmptyText(getString(R.string.AucunePieceJointe));

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            final String photoPathTmpStr = savedInstanceState.getString("photoPathTmp");
            if (photoPathTmpStr != null)
                mPhotoPathTmp = new File(photoPathTmpStr);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mPhotoPathTmp != null)
            outState.putString("photoPathTmp", mPhotoPathTmp.getAbsolutePath());
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Column order is relied on by index: 1 is nom, 2 is photo_path and 3 is thumbnail in
        // bindView and onItemClick, and _id is what CursorAdapter needs for item ids.
        return new CursorLoader(
                getActivity(),
                TravDomContract.ActiviteAttachments.CONTENT_URI,
                new String[]{"_id", "nom", "photo_path", "thumbnail"},
                "activite_id = ?",
                new String[]{Integer.toString(mActiviteId)},
                "_id asc"
        );
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // The loader owns the cursor, so swapCursor is used, which hands back the old cursor
        // instead of closing it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases the cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.add_photo) {
            final TakeOrImportPhotoDialogFragment initPhotoDialog = new TakeOrImportPhotoDialogFragment();
            initPhotoDialog.setTargetFragment(this, 0);
            initPhotoDialog.show(getFragmentManager(), null);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return;

        // Photos for activity 7 go to the subdirectory "7" of the attachments directory; a failed
        // mkdirs is only logged, and the later write then fails.
        final File att_dir = new File(C.getAttachmentsDir(getActivity()), Integer.toString(mActiviteId));
        if (!att_dir.exists()) {
            if (!att_dir.mkdirs())
                Log.e("TravDom", "Cannot mkdirs " + att_dir.getAbsolutePath());
        }

        File photoPath;
        // Any request code other than 1 is treated as a gallery import: the content URI in data is
        // copied into a new GALLERY_ file named with the current time as yyyyMMdd_HHmmss.
        if (requestCode != 1) {
            photoPath = new File(att_dir, "GALLERY_" + new DateTime().toString("yyyyMMdd_HHmmss") + ".jpg");

            try {
                // A FileNotFoundException from opening either stream lands in the outer catch,
                // shows an error and inserts no row.
                final InputStream is = getActivity().getContentResolver().openInputStream(data.getData());

                final OutputStream os = new FileOutputStream(photoPath);
                try {
                    ByteStreams.copy(is, os);
                } catch (IOException e) {
                    Log.e("TravDom", e.getMessage(), e);
                    SimpleMessageDialogFragment.newInstanceForError(e).show(getFragmentManager(), null);
                    return;
                } finally {
                    // Both streams are closed even after a failed copy; close failures are only
                    // logged.
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.w("TravDom", "Cannot close bonStream on " + photoPath.getAbsolutePath());
                    }
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.w("TravDom", "Cannot close input stream for " + data.getData());
                    }
                }
            } catch (FileNotFoundException e) {
                SimpleMessageDialogFragment.newInstanceForError(e).show(getFragmentManager(), null);
                return;
            }
        } else {
            // The name must contain '_': the part from the last underscore on is replaced by
            // ".jpg", so "A_B_C.tmp" becomes "A_B.jpg".
            final String name = mPhotoPathTmp.getName();
            photoPath = new File(att_dir, name.substring(0, name.lastIndexOf('_')) + ".jpg");
            try {
                // The temporary file is deleted only after a successful copy; if the copy fails,
                // the temporary file itself becomes the stored photo path.
                Files.copy(mPhotoPathTmp, photoPath);
                if (mPhotoPathTmp.delete() == false) {
                    Log.w("TravDom", "Cannot delete photo " + mPhotoPathTmp.getAbsolutePath());
                }
            } catch (IOException e) {
                Log.w("TravDom", "Cannot copy photo to " + photoPath.getAbsolutePath(), e);
                photoPath = mPhotoPathTmp;
            }
        }

        // Reduce image size
        final Bitmap thumbnail = Bitmaps.decodeScale(photoPath, 128, 128);
        if (thumbnail == null) {
            SimpleMessageDialogFragment.newInstance(getString(R.string.Erreur),
                    getString(R.string.MsgErreurDurantImportationPhoto)).show(getFragmentManager(), null);
            return;
        }

        // No "nom" is put, so until a name is stored the list shows the file name (see bindView).
        final ContentValues values = new ContentValues(4);
        values.put("activite_id", mActiviteId);
        values.put("thumbnail", Bitmaps.toJpeg(thumbnail));
        values.put("photo_path", photoPath.getAbsolutePath());

        // Insérer maintenant le détail.
        final Uri itemUri = getActivity().getContentResolver().insert(TravDomContract.ActiviteAttachments.CONTENT_URI, values);

        // Ouvrir le dialogue pour le nom et la description.
        ActiviteEmployeDetailAttachmentNomDescDialog.newInstance(itemUri, photoPath.getName()).show(getFragmentManager(), null);
    }

    @Override
    public String getApplicationId() {
        return TravDomContract.APPLICATION_ID;
    }

    @Override
    public File createPhotoFile() {
        // Camera photos live under the app's private files dir in "Photos", named PHOTO_ plus the
        // current time as yyyyMMdd_HHmmss; the directory is not created here.
        final File photoDir = new File(getContext().getFilesDir(), "Photos");
        return new File(photoDir, "PHOTO_" + new DateTime().toString("yyyyMMdd_HHmmss") + ".jpg");
    }

    @Override
    public void onPhotoTaken(final File photoPath) {
        // Reduce image size
        final Bitmap thumbnail = Bitmaps.decodeScale(photoPath, 128, 128);
        if (thumbnail == null) {
            SimpleMessageDialogFragment.newInstance(getString(R.string.Erreur),
                    getString(R.string.MsgErreurDurantImportationPhoto)).show(getFragmentManager(), null);
            return;
        }

        final ContentValues values = new ContentValues(4);
        values.put("activite_id", mActiviteId);
        values.put("thumbnail", Bitmaps.toJpeg(thumbnail));
        values.put("photo_path", photoPath.getAbsolutePath());

        // Insérer maintenant le détail.
        final Uri itemUri = getActivity().getContentResolver().insert(TravDomContract.ActiviteAttachments.CONTENT_URI, values);

        // Ouvrir le dialogue pour le nom et la description.
        ActiviteEmployeDetailAttachmentNomDescDialog.newInstance(itemUri, photoPath.getName()).show(getFragmentManager(), null);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Cursor cursor = mAdapter.getCursor();
        if (cursor.moveToPosition(position)) {
            ActiviteEmployeDetailAttachmentNomDescDialog.newInstance(
                    ContentUris.withAppendedId(TravDomContract.ActiviteAttachments.CONTENT_URI, id),
                    new File(cursor.getString(2)).getName()).show(getFragmentManager(), null);
        }
    }

    private void setEmptyText(final CharSequence text) {
        // Assumes the layout's android.R.id.empty view is a TextView.
        final TextView textView = (TextView) mListView.getEmptyView();
        textView.setText(text);
    }

    /**
     * Adapter
     */
    private class ActiviteDetailAttachmentsAdapter extends SimpleCursorAdapter {
        public ActiviteDetailAttachmentsAdapter() {
            super(ActiviteEmployeDetailAttachmentsFragment.this.getActivity(), R.layout.item_attachement,
                    null, new String[0], new int[0], 0);
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            super.bindView(view, context, cursor);

            // Imageview
            final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            final byte[] thumbnailBytes = cursor.getBlob(3);
            // The thumbnail column holds the JPEG bytes made by Bitmaps.toJpeg at insert time.
            thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length));

            // Title
            final TextView nom = (TextView) view.findViewById(R.id.nom);
            final String nomStr = cursor.getString(1);
            final String title;
            // With an empty nom and photo_path ".../7/GALLERY_x.jpg", the title shown is
            // "GALLERY_x.jpg".
            if (TextUtils.isEmpty(nomStr)) {
                final String photoPathStr = cursor.getString(2);
                final File photoPath = new File(photoPathStr);
                title = photoPath.getName();
            } else {
                title = nomStr;
            }
            nom.setText(title);
        }
    }
}
