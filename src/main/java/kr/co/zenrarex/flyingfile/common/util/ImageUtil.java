package kr.co.zenrarex.flyingfile.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Bitmap helpers for thumbnails: EXIF rotation, centre square crop and sampled decoding. Every
 * method passes null through (a null bitmap in gives null out) instead of throwing.
 */
public class ImageUtil {

	/**
	 * Rotation in degrees (0, 90, 180 or 270) that the EXIF orientation of the image file asks
	 * for; 0 when the file has no EXIF data or cannot be read.
	 */
	public static int GetExifOrientation(String filepath) {
		int degree = 0;
		if (filepath == null) {
			return degree;
		}
		try {
			ExifInterface exif = new ExifInterface(filepath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				default:
					degree = 0;
					break;
			}
		} catch (Exception e) {
			degree = 0;
		}
		return degree;
	}

	/**
	 * The bitmap turned clockwise by degrees. The source is recycled when a new bitmap is made;
	 * on 0 degrees or on failure the source itself is returned.
	 */
	public static Bitmap GetRotatedBitmap(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		try {
			Matrix m = new Matrix();
			m.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			if (rotated != bitmap) {
				bitmap.recycle();
			}
			return rotated;
		} catch (OutOfMemoryError e) {
			return bitmap;
		} catch (Exception e) {
			return bitmap;
		}
	}

	/**
	 * The largest centred square of the bitmap. The source is recycled when a new bitmap is made.
	 */
	public static Bitmap cropSquare(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width == height) {
			return bitmap;
		}
		int size = Math.min(width, height);
		int x = (width - size) / 2;
		int y = (height - size) / 2;
		try {
			Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, size, size);
			if (cropped != bitmap) {
				bitmap.recycle();
			}
			return cropped;
		} catch (Exception e) {
			return bitmap;
		} catch (OutOfMemoryError e) {
			return bitmap;
		}
	}

	/**
	 * Decodes the image file sampled down to about width x height (never smaller) and turned
	 * upright according to its EXIF orientation; null when the file cannot be decoded.
	 */
	public static Bitmap getResizeAndRotateBitmap(String filepath, int width, int height) {
		if (filepath == null) {
			return null;
		}
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}

			int sample = 1;
			while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap bmp = BitmapFactory.decodeFile(filepath, options);
			if (bmp == null) {
				return null;
			}
			return GetRotatedBitmap(bmp, GetExifOrientation(filepath));
		} catch (OutOfMemoryError e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
}
