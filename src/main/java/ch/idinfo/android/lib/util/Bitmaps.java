/*
 * Converts bitmaps to compressed byte arrays and decodes image files scaled down to fit a size
 * limit. toJpeg and toPng both pass quality 100 to toByteArray. decodeScale reads the image bounds
 * first and decodes the pixels in a second pass.
 */
package ch.idinfo.android.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class Bitmaps {
	public static byte[] toJpeg(Bitmap image) {
		return toByteArray(image, Bitmap.CompressFormat.JPEG, 100);
	}

	public static byte[] toPng(Bitmap image) {
		return toByteArray(image, Bitmap.CompressFormat.PNG, 100);
	}

	/**
	 * Compresses into an in-memory stream and returns its bytes. Bitmap.compress ignores quality
	 * for lossless PNG.
	 */
	public static byte[] toByteArray(Bitmap image, Bitmap.CompressFormat format, int quality) {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(format, quality, stream);
		return stream.toByteArray();
	}

	public static Bitmap decodeScale(File file, int maxWidth, int maxHeight) {
		final String path = file.getAbsolutePath();

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		final int photoWidth = options.outWidth;
		final int photoHeight = options.outHeight;
		final int photoMax = Math.max(photoWidth, photoHeight);
		final int targetMax = Math.max(maxWidth, maxHeight);
		// Only the longer photo side and the larger limit count, whatever the orientation: a
		// 4000x3000 photo with limits 1000x800 gives 4000/1000 = 4.0.
		final double scaleFactor = ((double) photoMax) / ((double) targetMax);
		Log.i("moblib", "photoW=" + photoWidth + " photoH=" + photoHeight + " photoMax=" + photoMax + " targetW=" + maxWidth + " targetH=" + maxHeight + " targetMax=" + targetMax + " scaleFactor=" + scaleFactor);
		options.inJustDecodeBounds = false;
		// Truncating 4.0 gives sample size 4, so the decoder reads about 1000x750 pixels. A factor
		// of 1 or below decodes at full size.
		options.inSampleSize = (int) scaleFactor;
		options.inPurgeable = true;
		final Bitmap bitmap1 = BitmapFactory.decodeFile(path, options);
		if (scaleFactor > 1) {
			// Sizes come from the original bounds, not the subsampled ones, so the example ends at
			// exactly 1000x750.
			return Bitmap.createScaledBitmap(bitmap1, (int) (photoWidth / scaleFactor), (int) (photoHeight / scaleFactor), false);
		} else {
			return bitmap1;
		}
	}

	private static final float[] INVERT_MATRIX = {
			-1,  0,  0, 1, 1,
			0, -1,  0, 1, 1,
			0,  0, -1, 1, 1,
			0,  0,  0, 1, 0
	};
}
