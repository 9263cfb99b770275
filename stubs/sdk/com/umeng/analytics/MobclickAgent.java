/*
 * Stand-in of Umeng's analytics SDK (MobclickAgent), which no registry serves.
 * Plain stand-in: the app's calls are accepted and nothing is recorded or sent.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onEvent(Context context, String event) {
	}

	public static void updateOnlineConfig(Context context) {
	}
}
