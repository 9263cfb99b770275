/*
 * Builds a device identifier by putting the telephony device ID and ANDROID_ID directly together,
 * with no separator. It returns an empty string when the context or the device ID is null.
 */
package com.dalraren.mldp.http;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ChannelData {
	public final static String userMark = "online";
	public final static String userSubMark = "MARKET@_baidu"; 
	public final static String userTelCode = "userTelCode";

	/** 获取设备ID */
	public static String getDeviceId(Context context) {
		if (context == null)
			return "";
		TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyMgr.getDeviceId();
		if (deviceId == null)
			return "";
		// 获取android id
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.i("info", "设备id:" + deviceId + "," + androidId);
		// A null ANDROID_ID is appended as the text null.
		return deviceId + androidId;
	}
}
