/*
 * Stand-in of Trinea's android-common library (no registry serves it), a small working
 * replacement of its image cache: get(url, view) answers from memory at once, else calls
 * onPreGet, loads the URL on a worker thread, decodes it, keeps it in memory and answers
 * onGetSuccess (or onGetFailed) on the main thread.
 */
package cn.trinea.android.common.service.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.trinea.android.common.entity.FailedReason;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageMemoryCache {
	public interface OnImageCallbackListener extends Serializable {
		void onPreGet(String imageUrl, View view);

		void onGetSuccess(String imageUrl, Drawable imageDrawable, View view, boolean isInCache);

		void onGetFailed(String imageUrl, Drawable imageDrawable, View view, FailedReason failedReason);
	}

	protected final Map<String, Bitmap> memory = new ConcurrentHashMap<String, Bitmap>();
	private final ExecutorService loader = Executors.newFixedThreadPool(2);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnImageCallbackListener listener;

	public void setOnImageCallbackListener(OnImageCallbackListener listener) {
		this.listener = listener;
	}

	/** true when the image was in memory and has been handed over already */
	public boolean get(final String url, final View view) {
		Bitmap cached = url == null ? null : memory.get(url);
		if (cached != null) {
			listener.onGetSuccess(url, new BitmapDrawable(view.getResources(), cached), view, true);
			return true;
		}
		listener.onPreGet(url, view);
		loader.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap bitmap = load(url);
					memory.put(url, bitmap);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onGetSuccess(url, new BitmapDrawable(view.getResources(), bitmap), view, false);
						}
					});
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onGetFailed(url, null, view, new FailedReason(e));
						}
					});
				}
			}
		});
		return false;
	}

	private static Bitmap load(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap == null) {
				throw new IOException("not an image: " + url);
			}
			return bitmap;
		} finally {
			connection.disconnect();
		}
	}
}
