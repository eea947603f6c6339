/*
 * Drives PhotoActivity under Robolectric as a go-between for image capture requests, with a fake
 * camera activity registered in the shadow package manager to answer ACTION_IMAGE_CAPTURE. Each
 * test builds the activity with a capture intent, takes the intent it started for result, plays
 * the camera's part and feeds a result back through receiveResult. When the caller names an output
 * file, the reduced photo must land in that file. When it names none, the camera's result intent
 * must come back as the activity's own result. Native graphics mode is set so that bitmaps are
 * really encoded and decoded.
 */
package ch.idinfo.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** The camera proxy: another camera app takes the photo, PhotoActivity reduces it into the caller's file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoActivityTest {

	@Test
	public void reducesTheCameraPhotoIntoTheCallersFile() throws Exception {
		final android.app.Application device = RuntimeEnvironment.getApplication();
		ch.idinfo.android.Host.resetFileProviders();
		final ShadowPackageManager packages = shadowOf(device.getPackageManager());
		final ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Camera");
		// Registering an activity with an IMAGE_CAPTURE filter lets PhotoActivity find a camera to
		// hand the request to, and the first assertion checks that it picked this component.
		packages.addActivityIfNotPresent(camera);
		packages.addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		final File target = new File(device.getFilesDir(), "photo.jpg");

		// setup() runs the lifecycle through resume, and by then the camera request has been
		// started, as the next line shows.
		final PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class,
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(target))).setup().get();
		final ShadowActivity.IntentForResult shot = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals(camera, shot.intent.getComponent());
		final Uri tmp = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is handed its own content URI on this provider authority, not the caller's
		// file URI.
		assertEquals("ch.idinfo.android.core2.file", tmp.getAuthority());

		// The camera app's part: a 3840x2160 photo written through the file provider
		final Bitmap bitmap = Bitmap.createBitmap(3840, 2160, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (OutputStream out = device.getContentResolver().openOutputStream(tmp)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// An empty result intent is what a camera returns after writing to EXTRA_OUTPUT, so the
		// photo must be taken from the temporary URI.
		shadowOf(photo).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());

		assertTrue(photo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Only the header is decoded, which is enough to read the dimensions without allocating
		// pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(target.getPath(), bounds);
		// Each side is halved: 3840x2160 becomes 1920x1080.
		assertEquals(1920, bounds.outWidth);
		assertEquals(1080, bounds.outHeight);
		// No file is left in the external pictures directory once the result has been delivered.
		assertEquals(0, device.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
	}

	@Test
	public void passesTheThumbnailThroughWithoutExtras() {
		final android.app.Application device = RuntimeEnvironment.getApplication();
		final ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Camera");
		shadowOf(device.getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(device.getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));

		final PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class,
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).setup().get();
		// Without EXTRA_OUTPUT, a camera returns a small bitmap in the "data" extra, and the test
		// fakes one of 160x90.
		final Intent thumbnail = new Intent().putExtra("data", Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
		shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, Activity.RESULT_OK, thumbnail);

		assertTrue(photo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
		// The received intent is returned unchanged as PhotoActivity's result.
		assertEquals(thumbnail, shadowOf(photo).getResultIntent());
	}
}
