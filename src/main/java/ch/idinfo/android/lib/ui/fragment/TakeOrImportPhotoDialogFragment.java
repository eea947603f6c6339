/*
 * Shows a dialog that lets the user take a photo with the camera or import an image, then hands
 * the stored file to a host that implements Callbacks. The positive button goes through a camera
 * permission check to takePicture2, which points the camera app at a temporary file in the shared
 * Pictures directory. The negative button opens a content picker. Both return through
 * onActivityResult with request code 1 (camera) or 2 (import), where the image is copied into the
 * file from createPhotoFile and passed to onPhotoTaken before the dialog is dismissed. The
 * temporary path is the only state kept across recreation. mCallbacks is set in onAttach and
 * cleared in onDetach.
 */
package ch.idinfo.android.lib.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import ch.idinfo.android.lib.R;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.joda.time.DateTime;

public class TakeOrImportPhotoDialogFragment extends DialogFragment {

    /**
     * Implemented by the target fragment, the parent fragment or the activity, as found in
     * onAttach. createPhotoFile gives the final destination for each accepted result, and
     * getApplicationId prefixes the FileProvider authority. onPhotoTaken receives the stored file,
     * which is the camera's temporary file itself if copying it failed.
     */
    public interface Callbacks {
        File createPhotoFile();
        String getApplicationId();
        void onPhotoTaken(final File file);
    }

    private Callbacks mCallbacks;
    /**
     * Camera output file created in takePicture2 and read back in onActivityResult for request
     * code 1. It is saved and restored by path because the fragment may be recreated while the
     * camera app is in front.
     */
    private File mPhotoFileTmp;
    /**
     * Registered as a field initializer because the Activity Result API only accepts registration
     * before the fragment is created. The callback continues to takePicture2 only when CAMERA was
     * granted; a denial does nothing and leaves the dialog open.
     */
    private ActivityResultLauncher<String[]> mRequestCameraPermissionForTakePicture = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            results -> {
                // CAMERA needed. WRITE_EXTERNAL_STORAGE not needed but request anyway
                if (Boolean.TRUE.equals(results.get(Manifest.permission.CAMERA))) {
                    takePicture2();
                }
            }
    );

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Restores the path written by onSaveInstanceState under the same key; without it, a
        // camera result after recreation would find mPhotoFileTmp null.
        if (savedInstanceState != null) {
            String filePath = savedInstanceState.getString("photoPathTmp");
            if (filePath != null) {
                mPhotoFileTmp = new File(filePath);
            }
        }

        // This is ugly but we need to override setOnClickListener in order to prevent the dialog from closing,
        // and this is exactly what the following code is doing.
        // This will prevent the dialog from dismissing when a button is clicked.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.PhotographierOuImporter)
                .setPositiveButton(R.string.Photographier, null)
                .setNegativeButton(R.string.Importer, null)
                .create();
        // getButton only returns the buttons once the dialog is shown, so the listeners are
        // attached in onShow rather than through the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        takePicture();
                    }
                });
                b = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        importPicture();
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPhotoFileTmp != null) {
            outState.putString("photoPathTmp", mPhotoFileTmp.getAbsolutePath());
        }
    }

    /**
     * Cancelled results leave the dialog open; a cancelled camera only deletes its temporary file.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            // The host is asked for a new destination for every accepted result. A failed mkdirs
            // is only logged, and the copy below then fails through its own error path.
            File file = mCallbacks.createPhotoFile();
            if (!file.getParentFile().exists()) {
                if (!file.getParentFile().mkdirs()) {
                    Log.e("moblib", "Cannot mkdirs " + file.getParentFile().getAbsolutePath());
                }
            }

            // Request code 1 is the camera started in takePicture2; any other code, here 2 from
            // importPicture, is treated as a picked content URI.
            if (requestCode == 1) {
                try {
                    // Copies the photo and then deletes the temporary file; if the copy throws,
                    // the temporary file stays in place and is handed to onPhotoTaken instead.
                    Files.copy(mPhotoFileTmp, file);
                    if (!mPhotoFileTmp.delete()) {
                        Log.w("moblib", "Cannot delete photo " + mPhotoFileTmp.getAbsolutePath());
                    }
                } catch (IOException e) {
                    Log.w("moblib", "Cannot copy photo to " + file.getAbsolutePath(), e);
                    // We choose to keep the photo in the temporary dir.
                    file = mPhotoFileTmp;
                }

            } else {
                InputStream galleryStream = null;
                try {
                    // openInputStream can throw FileNotFoundException, and so can the
                    // FileOutputStream constructor below; both land in the outer catch.
                    galleryStream = getActivity().getContentResolver().openInputStream(data.getData());

                    if (galleryStream != null) {
                        OutputStream fileStream = new FileOutputStream(file);
                        try {
                            ByteStreams.copy(galleryStream, fileStream);
                        } catch (final IOException e) {
                            // A failed read or write shows an error dialog and returns before
                            // onPhotoTaken, so the choice dialog stays open for another try; the
                            // finally blocks still close both streams.
                            SimpleMessageDialogFragment.newInstanceForError(e).show(getFragmentManager(), null);
                            return;
                        } finally {
                            try {
                                fileStream.close();
                            } catch (IOException e) {
                                Log.w("moblib", "Cannot close galleryStream on " + file.getAbsolutePath());
                            }
                        }
                    }

                } catch (final FileNotFoundException e) {
                    SimpleMessageDialogFragment.newInstanceForError(e).show(getFragmentManager(), null);
                    return;
                } finally {
                    if (galleryStream != null) {
                        try {
                            galleryStream.close();
                        } catch (IOException e) {
                            Log.w("moblib", "Cannot close galleryStream for " + file.getAbsolutePath());
                        }
                    }
                }
            }

            mCallbacks.onPhotoTaken(file);

            // The dialog is dismissed only here, which keeps it open across cancelled or failed
            // attempts.
            getDialog().dismiss();
        } else if (requestCode == 1 && mPhotoFileTmp != null && !mPhotoFileTmp.delete()) {
            Log.w("moblib", "Cannot delete photo " + mPhotoFileTmp.getAbsolutePath());
        }
    }

    private void takePicture() {

        // Only CAMERA decides whether a request is needed; WRITE_EXTERNAL_STORAGE is asked for
        // alongside it, but the launcher callback ignores its result.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            // Request permissions. Need CAMERA permission but also WRITE_EXTERNAL_STORAGE for saving files.
            mRequestCameraPermissionForTakePicture.launch(new String[] {Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE});

        } else {
            // Permission has already been granted
            takePicture2();
        }
    }

    private void takePicture2() {
        // Check if a camera is available (a device can have no camera for various reasons)
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // Without any camera (front, back or external), an explanatory message is shown and no
            // temporary file is created.
            SimpleMessageDialogFragment.newInstance(getString(R.string.Camera), getString(R.string.VousNAvezPasDAppareilPhoto)).
                    show(getFragmentManager(), null);
            return;
        }

        try {
            // The name is PHOTO_ plus the yyyyMMdd_HHmmss timestamp and an underscore, ending in
            // .jpg; createTempFile inserts random characters, so two shots in the same second
            // still get distinct files.
            mPhotoFileTmp = File.createTempFile(
                    "PHOTO_" + new DateTime().toString("yyyyMMdd_HHmmss") + "_",
                    ".jpg",
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            SimpleMessageDialogFragment.newInstanceForError(e).show(getFragmentManager(), null);
            return;
        }

        // Must run after the file is created and before the capture intent is sent.
        syncFilesystemForWiko(mPhotoFileTmp);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = mCallbacks.getApplicationId() + ".libfile";
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(getContext(), authority, mPhotoFileTmp));

        } else {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFileTmp));
        }
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with code 1.
        startActivityForResult(takePictureIntent, 1);
    }

    /**
     * Failures are logged and swallowed, so the camera is launched even if this write did not
     * succeed.
     */
    private static void syncFilesystemForWiko(final File file) {
        // Ecrit un octet dans le fichier temporaire puis le ferme, pour que le fichier existe
        // sur le filesystem avant l'appel a l'appareil photo.
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // write(int) writes only the low byte, so the file is one byte long afterwards.
            fileOutputStream.write(6);
        } catch (IOException e) {
            Log.e("moblib", e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e("moblib", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * CATEGORY_OPENABLE limits the picker to items that openInputStream can read in
     * onActivityResult; request code 2 sends the result to the import branch there.
     */
    private void importPicture() {
        Intent pickPictureIntent = new Intent();
        pickPictureIntent.setType("image/*");
        pickPictureIntent.setAction(Intent.ACTION_GET_CONTENT);
        pickPictureIntent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(pickPictureIntent, 2);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Lookup order is target fragment, then parent fragment, then activity; the first that
        // implements Callbacks wins, and an activity that does not implement it makes attaching
        // fail with ClassCastException.
        if (getTargetFragment() instanceof TakeOrImportPhotoDialogFragment.Callbacks) {
            mCallbacks = (Callbacks) getTargetFragment();

        } else if (getParentFragment() instanceof TakeOrImportPhotoDialogFragment.Callbacks) {
            mCallbacks = (Callbacks) getParentFragment();

        } else {
            try {
                mCallbacks = (Callbacks)getActivity();
            } catch (final ClassCastException e) {
                throw new ClassCastException("activity or fragment must implement fragment's callbacks.");
            }
        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onActivityResult dereferences mCallbacks, so it only works while the fragment is
        // attached.
        mCallbacks = null;
    }
}
