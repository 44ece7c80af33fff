package kr.co.zenrarex.flyingfile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide 3.7 transformation that turns a bitmap clockwise by a number of degrees, used for
 * thumbnails whose EXIF orientation says the picture was taken rotated (90, 180 or 270).
 */
public class RotateTransformation extends BitmapTransformation {

	private final float rotateRotationAngle;

	public RotateTransformation(Context context, float rotateRotationAngle) {
		super(context);
		this.rotateRotationAngle = rotateRotationAngle;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		if (rotateRotationAngle % 360 == 0) {
			return toTransform;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotateRotationAngle);
		return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
	}

	/**
	 * Cache key part: the same angle gives the same result.
	 */
	@Override
	public String getId() {
		return "rotate" + rotateRotationAngle;
	}
}
