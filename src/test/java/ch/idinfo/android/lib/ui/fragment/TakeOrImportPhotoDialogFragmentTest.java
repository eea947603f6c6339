/*
 * Drives TakeOrImportPhotoDialogFragment in a small activity that implements its Callbacks, with
 * the test playing the camera and gallery apps. setUp resets the file providers, roots external
 * storage above the public pictures folder, shows the dialog and idles the main looper so the
 * dialog exists. The positive button is expected to start an image capture whose output is a
 * content URI of the libfile authority; the negative button starts a GET_CONTENT image picker.
 * Both paths end with onPhotoTaken receiving a file that holds the captured or picked bytes, and
 * with the dialog dismissed.
 */
package ch.idinfo.android.lib.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** The lib's photo dialog as work and travdom use it: take a photo with the camera, or import an image. */
@RunWith(RobolectricTestRunner.class)
public class TakeOrImportPhotoDialogFragmentTest {

	/** An attachment screen of a module. */
	public static class PhotoHost extends AppCompatActivity implements TakeOrImportPhotoDialogFragment.Callbacks {
		/**
		 * Set by onPhotoTaken; stays null until the fragment delivers a result.
		 */
		File taken;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The theme is set before super.onCreate because AppCompat needs an AppCompat theme in
			// place before the activity builds its views.
			setTheme(ch.idinfo.android.core2.R.style.AppTheme);
			super.onCreate(savedInstanceState);
		}

		@Override
		public File createPhotoFile() {
			// This is the file the fragment is expected to fill; the attachments folder is not
			// created here.
			return new File(getFilesDir(), "attachments/photo.jpg");
		}

		@Override
		public String getApplicationId() {
			return "ch.idinfo.android.core2";
		}

		@Override
		public void onPhotoTaken(File file) {
			taken = file;
		}
	}

	private PhotoHost host;
	private AlertDialog dialog;

	@Before
	public void setUp() {
		ch.idinfo.android.Host.resetFileProviders();
		final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The external storage root becomes the parent of the public pictures folder, so that
		// folder lies inside it. mkdirs creates the folder, which takeAPhoto later checks is still
		// empty.
		ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
		pictures.mkdirs();
		host = Robolectric.buildActivity(PhotoHost.class).setup().get();
		final TakeOrImportPhotoDialogFragment fragment = new TakeOrImportPhotoDialogFragment();
		fragment.show(host.getSupportFragmentManager(), null);
		// show() only commits a fragment transaction; idling the main looper runs it, so getDialog
		// no longer returns null.
		shadowOf(Looper.getMainLooper()).idle();
		dialog = (AlertDialog) fragment.getDialog();
	}

	@Test
	public void takeAPhoto() throws Exception {
		// Both the camera permission and the camera feature are granted before the positive button
		// is clicked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The camera app's part: the photo written to the given output
		final ShadowActivity.IntentForResult camera = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		final Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("ch.idinfo.android.core2.libfile", output.getAuthority());
		final byte[] jpeg = "JPEG of the camera".getBytes(StandardCharsets.UTF_8);
		// The bytes are written through the provider URI, so they land where the fragment told the
		// camera to put its output.
		try (OutputStream out = host.getContentResolver().openOutputStream(output)) {
			out.write(jpeg);
		}
		shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(host.createPhotoFile(), host.taken);
		assertArrayEquals(jpeg, Files.readAllBytes(host.taken.toPath()));
		// The public pictures folder stays empty: the photo is expected only in the file from
		// createPhotoFile.
		assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list().length);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void importAnImage() throws Exception {
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		final ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());
		final File image = new File(host.getCacheDir(), "picked.png");
		final byte[] png = "PNG of the gallery".getBytes(StandardCharsets.UTF_8);
		Files.write(image.toPath(), png);
		// A file URI to a cache file plays the picked image; once the looper runs, its bytes are
		// expected to be copied into the taken file.
		shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		shadowOf(Looper.getMainLooper()).idle();

		assertArrayEquals(png, Files.readAllBytes(host.taken.toPath()));
		assertFalse(dialog.isShowing());
	}
}
