/*
 * Parses a String response into the given type with Gson; any failure, including a non-String
 * object, is logged and yields null.
 */
package com.dalraren.mldp.http;

import android.util.Log;

import com.google.gson.Gson;

public class JsonUtil {
	/** 解析josn->object */
	public static <T> T getObjFromeJSONObject(Object object, Class<T> type) {
		Gson gson = new Gson();
		T t = null;
		try {
			t = gson.fromJson((String) object, type);
		} catch (Exception e) {
			Log.i("info", "josn\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7!");
			e.printStackTrace();
		}
		return t;
	}
}
