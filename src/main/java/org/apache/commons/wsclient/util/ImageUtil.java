/*
 * Bitmap helpers behind one shared instance: file loading, scaling, rotation, Exif angle lookup,
 * circular crop and logo stamping. getAngle yields 0, 90, 180 or 270, which rotate takes as they
 * are.
 */
package org.apache.commons.wsclient.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;

import java.io.File;

/**
 * 图片处理
 */
public final class ImageUtil {

	private ImageUtil() {

	}

	private static ImageUtil bean = new ImageUtil();

	public static ImageUtil get() {
		return bean;
	}

	/**
	 * 读取文件图片
	 * @return 路径为空、文件不存在或无法解码时返回null
	 */
	public Bitmap getFileBitmap(String path) {
		try {
			if (ToolUtil.get().isBlank(path) || !new File(path).isFile()) {
				return null;
			}
			return BitmapFactory.decodeFile(path);
		} catch (Throwable e) {
			// Throwable is caught, so even an out-of-memory error while decoding yields null.
			return null;
		}
	}

	/**
	 * 缩放图片
	 * @param isScale true: 按比例缩小到宽高以内(不放大); false: 缩放为指定宽高
	 */
	public Bitmap reduce(Bitmap bitmap, int width, int height, boolean isScale) {
		if (bitmap == null) {
			return null;
		}
		int w = width, h = height;
		if (isScale) {
			// The scale is capped at 1, so isScale never enlarges: a 400x200 bitmap fitted into
			// 100x100 gets min(0.25, 0.5) = 0.25 and becomes 100x50.
			float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
			if (scale >= 1f) {
				// Already small enough: the same instance comes back, not a copy.
				return bitmap;
			}
			// Rounding is floored at 1, so a very thin image never asks for a zero-sized bitmap.
			w = Math.max(1, Math.round(bitmap.getWidth() * scale));
			h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		}
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * 旋转图片
	 * @param angle 角度
	 */
	public Bitmap rotate(Bitmap bitmap, int angle) {
		// Multiples of 360, negative ones included, return the input unchanged.
		if (bitmap == null || angle % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 读取照片的旋转角度(Exif), 读不到时为0
	 */
	public int getAngle(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				// Flipped and transposed orientations also map to 0, so only pure rotations are
				// undone.
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 圆形图片, 取中间的正方形
	 */
	public Bitmap getRounded(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The circle is drawn first; SRC_IN then keeps bitmap pixels only where the circle is
		// opaque.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Negative offsets centre the crop: a 300x200 bitmap gives a size of 200 and is drawn at
		// (-50, 0).
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return output;
	}

	/**
	 * 在第一张图片(left, top)处画上第二张图片(logo)
	 * @param bitmaps {底图, logo}
	 */
	public Bitmap createLogo(Bitmap[] bitmaps, int left, int top) {
		// A mutable copy is needed because Canvas draws only into mutable bitmaps; the base image
		// is left untouched.
		Bitmap output = bitmaps[0].copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(bitmaps[1], left, top, null);
		return output;
	}
}
