/*
 * Sets a resource image, scaled to a given size, as an ImageView's background so it fills the
 * picture's place until the real picture arrives.
 */
package com.dalraren.mldp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * 图片加载前的占位图
 */
public class ImgCacheUtils {
	/** 把占位图缩放到图片的尺寸后设为背景 **/
	@SuppressWarnings("deprecation")
	public static void setImageBitmap(Context context, ImageView iv, int resId, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		// Scales only when the resource decoded and both sizes are positive; otherwise the image
		// is used at its decoded size.
		if (bitmap != null && width > 0 && height > 0) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		iv.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
	}
}
