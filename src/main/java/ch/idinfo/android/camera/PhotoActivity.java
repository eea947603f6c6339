/*
 * Forwards an image-capture request to a camera activity outside the ch.idinfo.android.core2
 * package, then shrinks the resulting photo before handing it back. On a fresh start it asks for
 * storage write permission where needed and then calls takePicture. When the caller supplied
 * EXTRA_OUTPUT, takePicture points the camera at a temporary JPEG in the app's pictures directory.
 * That path is kept in mPhotoPathTmp across recreation through the saved state. onActivityResult
 * decodes it with Bitmaps.decodeScale at 1920x1080, writes it as JPEG quality 90 to the caller's
 * URI, deletes the temporary file and finishes.
 */
package ch.idinfo.android.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.lib.ui.fragment.SimpleTextFragment;
import ch.idinfo.android.lib.util.Bitmaps;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.joda.time.DateTime;

public class PhotoActivity extends AppCompatActivity implements
		SimpleMessageDialogFragment.Callbacks {

	/**
	 * Temporary file the camera writes to. It stays null when the caller gave no EXTRA_OUTPUT.
	 * After recreation it is restored from the "photoPathTmp" key written in onSaveInstanceState.
	 */
	private File mPhotoPathTmp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The permission request (up to SDK 28 only, as the manifest declares it) and capture run
		// only on a fresh start. After recreation the camera request is already under way, so only
		// the temporary path is restored.
		if (savedInstanceState == null) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
			} else {

				takePicture();
			}
		} else {
			String photoPathTmp = savedInstanceState.getString("photoPathTmp");
			if (photoPathTmp != null) {
				mPhotoPathTmp = new File(photoPathTmp);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only a grant of the single requested permission starts the capture; on denial nothing
		// further happens here.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			takePicture();
		}
	}

	private void takePicture() {
		// Any other action shows a text fragment naming that action instead of opening a camera.
		if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content,
							SimpleTextFragment.newInstance("Action non supporté :\n" + getIntent().getAction()))
					.commit();
		} else {
			final Intent imageCaptureIntent = createTakePictureIntent();
			if (imageCaptureIntent == null) {
				getSupportFragmentManager().beginTransaction()
						.replace(android.R.id.content, SimpleTextFragment.newInstance("Aucun appareil photo."))
						.commit();
			} else {
				// Only when the caller asked for an output URI is the camera redirected to a
				// temporary file; otherwise the camera's own result data is passed back untouched.
				if (getIntent().hasExtra(MediaStore.EXTRA_OUTPUT)) {
					try {
						// Create temporary photo path
						String timeStamp = new DateTime().toString("yyyyMMdd_HHmmss");
						// createTempFile inserts a unique part between prefix and suffix, so two
						// captures in the same second get different files.
						File file = File.createTempFile(
								"PHOTO_" + timeStamp + "_",  /* prefix */
								".jpg",         /* suffix */
								getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
						);
						mPhotoPathTmp = file;
						// Set target photo path
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
									FileProvider.getUriForFile(this, "ch.idinfo.android.core2.file", file));
						} else {
							imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
						}
					} catch (final IOException ex) {
						Log.e("idmobile", ex.getMessage(), ex);
						SimpleMessageDialogFragment.newInstanceForError(ex).show(getSupportFragmentManager(), null);
						// The camera is not started; the error dialog's negative button ends the
						// activity through onNegative.
						return;
					}
				}

				// Request code 1 is not checked in onActivityResult, so every result is handled
				// the same way.
				startActivityForResult(imageCaptureIntent, 1);
			}
		}
	}

	/**
	 * Returns an explicit intent for the first resolved capture activity whose package is not
	 * ch.idinfo.android.core2, or null when only that package answers. Setting the class name
	 * means no chooser is shown.
	 */
	private Intent createTakePictureIntent() {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Trouver un appareil photo qui n'est pas Core
		ActivityInfo ai = null;
		for (final ResolveInfo activity : getPackageManager().queryIntentActivities(intent, 0)) {
			if (!"ch.idinfo.android.core2".equals(activity.activityInfo.packageName)) {
				ai = activity.activityInfo;
				break;
			}
		}
		if (ai == null) {
			return null;
		}

		// Cibler l'appareil photo trouvé
		intent.setClassName(ai.packageName, ai.name);

		return intent;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mPhotoPathTmp != null) {
			outState.putString("photoPathTmp", mPhotoPathTmp.getAbsolutePath());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any failure, including a null bitmap from decoding, shows an error dialog and replaces
		// the result with RESULT_CANCELED; the activity then stays open until the dialog is
		// dismissed negatively.
		try {
			// Transmettre le résultat de l'appareil photo
			setResult(resultCode, data);
			// Réduire la photo si besoin
			final Uri outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// Shrinking happens only on success, with both a caller URI and a temporary file;
			// otherwise the temporary file, if any, is just deleted.
			if (resultCode == RESULT_OK && outputUri != null && mPhotoPathTmp != null) {

				// The original size is read now because the file is deleted right after decoding.
				final long photoSize = mPhotoPathTmp.length();

				final Bitmap photo = Bitmaps.decodeScale(mPhotoPathTmp, 1920, 1080);
				if (!mPhotoPathTmp.delete()) {
					Log.w("idmobile", "Cannot delete photo " + mPhotoPathTmp.getAbsolutePath());
				}

				final int quality = 90;
				OutputStream outStream = null;
				try {
					outStream = getContentResolver().openOutputStream(outputUri);
					photo.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
				} finally {
					if (outStream != null) {
						try {
							outStream.close();
						} catch (IOException ex) {
							Log.e("idmobile", "Cannot close compressed photo", ex);
						}
					}
				}

				// Logs the original and rewritten sizes so the effect of downscaling and quality
				// 90 can be compared.
				Log.i("idmobile", "photoSize=" + photoSize +
						" quality=" + quality +
						" reducedSize=" + new File(outputUri.getPath()).length());
			} else if (mPhotoPathTmp != null && !mPhotoPathTmp.delete()) {
				Log.w("idmobile", "Cannot delete photo " + mPhotoPathTmp.getAbsolutePath());
			}

			finish();
		} catch (final Throwable ex) {
			Log.e("idmobile", ex.getMessage(), ex);
			SimpleMessageDialogFragment.newInstanceForError(ex).show(getSupportFragmentManager(), null);
			setResult(RESULT_CANCELED);
		}
	}

	@Override
	public void onPositive(int buttonClicked) {
	}

	@Override
	public void onNegative(final int buttonClicked) {
		finish();
	}

	@Override
	public void onNeutral(final int buttonClicked) {
	}

}
