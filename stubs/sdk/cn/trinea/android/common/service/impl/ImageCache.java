/*
 * Stand-in of Trinea's android-common library (no registry serves it), a small working
 * replacement: the memory image cache of ImageMemoryCache, kept across starts in the app's own
 * storage (a private directory named after the tag) by saveDataToDb and read back by initData.
 */
package cn.trinea.android.common.service.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class ImageCache extends ImageMemoryCache {
	private static final String INDEX = "index.properties";

	/** reads the images saved under tag into memory */
	public void initData(Context context, String tag) {
		File dir = context.getDir("imagecache_" + tag, Context.MODE_PRIVATE);
		Properties index = new Properties();
		try {
			FileInputStream in = new FileInputStream(new File(dir, INDEX));
			index.load(in);
			in.close();
		} catch (IOException e) {
			return;
		}
		for (String name : index.stringPropertyNames()) {
			Bitmap bitmap = BitmapFactory.decodeFile(new File(dir, name).getPath());
			if (bitmap != null) {
				memory.put(index.getProperty(name), bitmap);
			}
		}
	}

	/** saves the images in memory under tag */
	public void saveDataToDb(Context context, String tag) {
		File dir = context.getDir("imagecache_" + tag, Context.MODE_PRIVATE);
		Properties index = new Properties();
		int number = 0;
		try {
			for (Map.Entry<String, Bitmap> entry : memory.entrySet()) {
				String name = (number++) + ".png";
				FileOutputStream out = new FileOutputStream(new File(dir, name));
				entry.getValue().compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				index.setProperty(name, entry.getKey());
			}
			FileOutputStream out = new FileOutputStream(new File(dir, INDEX));
			index.store(out, null);
			out.close();
		} catch (IOException e) {
			// what could not be written is loaded again next time
		}
	}
}
