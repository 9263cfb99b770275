/*
 * Bitmap helpers for photos: read the EXIF rotation, and pick a power-of-two sample size so that a
 * decoded photo's longest side fits 800 px for comments or 200 px for avatars. Further helpers
 * rotate by an angle, crop the centre square, and mask that square to a circle, with
 * getCirclemBitmap building on getCutImage.
 */
package com.dalraren.mldp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * 图片处理：旋转角度、采样率、旋转、裁剪、圆形
 */
public class ImgOperate {
	/** 发表评论的图片最长边 **/
	private static final int MAX_COMMENT_SIZE = 800;
	/** 头像的最长边 **/
	private static final int MAX_HEAD_SIZE = 200;

	/** 读取照片的旋转角度 **/
	public static int readPictureDegree(String path) {
		// Maps the EXIF orientation tag to degrees; flipped or transposed orientations and
		// unreadable files give 0.
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * options.outWidth and outHeight must already hold the image's size.
	 */
	public static int calculateInSampleSizeMin(BitmapFactory.Options options) {
		return calculateInSampleSize(options, MAX_COMMENT_SIZE);
	}

	public static int calculateInSampleSizeHead(BitmapFactory.Options options) {
		return calculateInSampleSize(options, MAX_HEAD_SIZE);
	}

	/** 最小的2的幂，使采样后的最长边不超过maxSize **/
	private static int calculateInSampleSize(BitmapFactory.Options options, int maxSize) {
		// Doubles until the sampled longest side fits: 3000x2000 with max 800 goes 3000, 1500,
		// 750, giving 4. A zero size returns 1.
		int longest = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		while (longest / sampleSize > maxSize) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
		// Angle 0 returns the same bitmap; any other angle makes a new rotated copy, with width
		// and height swapped at 90 and 270.
		if (degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** 从中间裁出正方形 **/
	public static Bitmap getCutImage(Bitmap bitmap) {
		// Centres the square on the shorter side: 400x300 gives size 300, cut from x 50, y 0.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
				(bitmap.getHeight() - size) / 2, size, size);
	}

	/** 圆形图片 **/
	public static Bitmap getCirclemBitmap(Bitmap bitmap) {
		Bitmap square = getCutImage(bitmap);
		int size = square.getWidth();
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The circle is drawn first; SRC_IN then keeps the bitmap's pixels only where the circle
		// is opaque, leaving transparent corners.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(square, 0, 0, paint);
		return output;
	}
}
