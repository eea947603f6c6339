/*
 * Lists the attachments of one bon in a list or grid and lets the user add a photo or edit an
 * existing one. A CursorLoader queries the rows for mBonId and hands the cursor to the inner
 * adapter, which draws each thumbnail and name. The add_photo menu item opens
 * TakeOrImportPhotoDialogFragment with this fragment as target. Through its Callbacks this
 * fragment supplies the application id and a file for the new photo, and it receives onPhotoTaken.
 * That method inserts a row with a thumbnail and path, then opens BonDetailAttachmentNomDescDialog
 * for it; tapping a listed row opens the same dialog for that row.
 */
package ch.idinfo.android.work.bon.attachment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import ch.idinfo.android.work.Compat;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

import java.io.File;

import org.joda.time.DateTime;

public class BonDetailAttachmentsFragment extends Fragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, TakeOrImportPhotoDialogFragment.Callbacks {

    /**
     * The "bonId" key must match the one onCreate reads.
     */
    public static BonDetailAttachmentsFragment newInstance(int bonId) {
        BonDetailAttachmentsFragment fragment = new BonDetailAttachmentsFragment();
        Bundle arguments = new Bundle(1);
        arguments.putInt("bonId", bonId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Used both as the loader's selection argument and as bon_id of newly inserted rows.
     */
    private int mBonId;
    private AbsListView mListView;
    private BonDetailAttachmentsAdapter mAdapter;
    /**
     * Restored in onActivityCreated from the path saved in onSaveInstanceState; it stays null when
     * no path was saved.
     */
    private File mPhotoPathTmp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBonId = getArguments().getInt("bonId");
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_bon_attachments, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list_or_grid, container, false);

        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        // The adapter starts with no cursor, and onLoadFinished supplies the rows.
        Compat.setAdapter(mListView, mAdapter = new BonDetailAttachmentsAdapter());
        mListView.setOnItemClickListener(this);
        // Loader id 0 is the only loader here; after recreation initLoader reuses the existing
        // loader instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);

        // This must come after setEmptyView, because setEmptyText reads the empty view back from
        // mListView.
        setEmptyText(getString(R.string.AucunePieceJointe));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            String photoPathStr = savedInstanceState.getString("photoPathTmp");
            if (photoPathStr != null) {
                mPhotoPathTmp = new File(photoPathStr);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is left out when there is no path, so the restore leaves the field null.
        if (mPhotoPathTmp != null)
            outState.putString("photoPathTmp", mPhotoPathTmp.getAbsolutePath());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The projection order gives the indexes used by the adapter and onItemClick: _id 0, nom
        // 1, photo_path 2, thumbnail 3. A bonId of 42 binds "42" to the placeholder.
        return new CursorLoader(getActivity(), WorkContract.BonAttachments.CONTENT_URI,
                new String[]{"_id", "nom", "photo_path", "thumbnail"},
                "bon_id = ?", new String[]{Integer.toString(mBonId)}, "_id asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor, unlike changeCursor, does not close the old cursor and leaves that to the
        // loader that owns it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This drops the adapter's reference before the loader releases its cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_photo) {
            TakeOrImportPhotoDialogFragment dlg = new TakeOrImportPhotoDialogFragment();
            // The target fragment is how the dialog reaches this fragment's Callbacks methods.
            dlg.setTargetFragment(this, 0);
            dlg.show(getFragmentManager(), null);
            return true;
        }
        return false;
    }

    @Override
    public String getApplicationId() {
        return WorkContract.APPLICATION_ID;
    }

    @Override
    public File createPhotoFile() {
        // The file goes in a Photos folder under the app's internal files directory, named from
        // the current time in yyyyMMdd_HHmmss form.
        return new File(new File(getContext().getFilesDir(), "Photos"),
                "PHOTO_" + new DateTime().toString("yyyyMMdd_HHmmss") + ".jpg");
    }

    @Override
    public void onPhotoTaken(File photoPath) {
        // Create thumbnail
        Bitmap thumbnail = Bitmaps.decodeScale(photoPath, 128, 128);
        // A null from decodeScale is treated as a failed import: an error dialog is shown and no
        // row is inserted.
        if (thumbnail == null) {
            SimpleMessageDialogFragment.newInstance(
                    getString(R.string.Erreur),
                    getString(R.string.MsgErreurDurantImportationPhoto)).show(getFragmentManager(), null);
        } else {
            // Create attachment entry in database
            ContentValues values = new ContentValues(4);
            values.put("bon_id", mBonId);
            // The row keeps only the scaled thumbnail as JPEG bytes; the full photo stays on disk
            // and only its absolute path is stored.
            values.put("thumbnail", Bitmaps.toJpeg(thumbnail));
            values.put("photo_path", photoPath.getAbsolutePath());
            // insert returns the new row's URI, which the dialog uses to edit its name and
            // description at once, with the file name as title.
            Uri attachmentUri = getActivity().getContentResolver().insert(WorkContract.BonAttachments.CONTENT_URI, values);
            // Ask user for nom & description
            BonDetailAttachmentNomDescDialog.newInstance(attachmentUri, photoPath.getName()).show(getFragmentManager(), null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // The cursor is moved to the tapped position so column 2 can be read; the row URI is built
        // from id, which the adapter reports from _id.
        if (cursor.moveToPosition(position)) {
            Uri attachmentUri = ContentUris.withAppendedId(WorkContract.BonAttachments.CONTENT_URI, id);
            // Column 2 is photo_path, and its file name becomes the dialog title, as for a new
            // photo.
            File photoPath = new File(cursor.getString(2));
            BonDetailAttachmentNomDescDialog.newInstance(attachmentUri, photoPath.getName()).show(getFragmentManager(), null);
        }
    }

    private void setEmptyText(CharSequence emptyText) {
        // The cast relies on the empty view set in onCreateView being a TextView.
        TextView empty = (TextView) mListView.getEmptyView();
        empty.setText(emptyText);
    }

    private class BonDetailAttachmentsAdapter extends SimpleCursorAdapter {

        public BonDetailAttachmentsAdapter() {
            // The empty from/to arrays make SimpleCursorAdapter bind no columns itself, so
            // bindView fills every view by hand.
            super(getActivity(), R.layout.item_attachement, null, new String[0], new int[0], 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            // Set thumbnail
            byte[] thumbnailBytes = cursor.getBlob(3);
            // Column 3 is decoded on every bind, on the main thread.
            Bitmap thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
            ((ImageView) view.findViewById(R.id.thumbnail)).setImageBitmap(thumbnail);

            // Set name
            String nom = cursor.getString(1);
            // A null or empty name falls back to the last path segment of photo_path, so a path
            // ending in /Photos/PHOTO_1.jpg shows PHOTO_1.jpg.
            if (TextUtils.isEmpty(nom)) {
                File photoPath = new File(cursor.getString(2));
                nom = photoPath.getName();
            }
            ((TextView) view.findViewById(R.id.nom)).setText(nom);
        }
    }

}
