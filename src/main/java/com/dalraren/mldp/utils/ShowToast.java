/*
 * Thin wrappers over Toast.makeText using the caller's context, with short or long duration.
 * showNetwork shows nothing.
 */
package com.dalraren.mldp.utils;

import android.content.Context;
import android.widget.Toast;

public class ShowToast {
	public static void showNetwork(Context context) {
	}

	/**相关数据异常*/
	public static void showException(Context context) {
		Toast.makeText(context, "抱歉，数据异常！", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Short duration; showLong is identical apart from LENGTH_LONG.
	 */
	public static void show(Context context,String text){
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	public static void showLong(Context context,String text){
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
