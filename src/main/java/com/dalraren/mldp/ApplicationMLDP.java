/*
 * Keeps state shared by the whole app in statics: a list of open screens, which each screen
 * registers in and is finished through, cached restaurant and comment lists, the activity page's
 * current tab and the screen size. Also holds helpers that show or hide the soft keyboard and
 * format a distance.
 */
package com.dalraren.mldp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dalraren.mldp.bean.CommentInfoBean;
import com.dalraren.mldp.bean.RestaurantInfoBean;

import java.util.ArrayList;

/**
 * 应用程序：保存打开的界面和各界面共用的数据
 */
public class ApplicationMLDP extends Application {
	/** 打开的界面 **/
	private static ArrayList<Activity> activityList = new ArrayList<Activity>();
	/** 首页餐厅列表 **/
	public static ArrayList<RestaurantInfoBean> poiList = new ArrayList<RestaurantInfoBean>();
	/** 广场动态 **/
	public static ArrayList<CommentInfoBean> commentListGC = new ArrayList<CommentInfoBean>();
	/** 好友动态 **/
	public static ArrayList<CommentInfoBean> commentListFriend = new ArrayList<CommentInfoBean>();
	/** 活动页当前的标签 **/
	public static int page_index = 0;
	/**
	 * Nothing here assigns these, so they read 0 until some caller does.
	 */
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * The contains check keeps each screen listed once, even if registration runs again.
	 */
	public static void addActivity(Activity activity) {
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	/** 关闭界面 **/
	public static void removeActivity(Activity activity) {
		activityList.remove(activity);
		activity.finish();
	}

	/** 关闭所有打开的界面 **/
	public static void exitAllActivity() {
		// Loops over a copy, so the loop is not disturbed if activityList changes while screens
		// finish; the list is emptied only afterwards.
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
		activityList.clear();
	}

	/** 退出程序 **/
	public static void exit() {
		exitAllActivity();
	}

	public static void openKeyboard(EditText et) {
		et.requestFocus();
		InputMethodManager imm = (InputMethodManager) et.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void closeKeyboard(Context context, EditText et) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	/** 距离（米）显示为 米 或 公里 **/
	public static String getShortDistance(double distance) {
		if (distance < 1000) {
			return (int) distance + "m";
		}
		// Keeps one decimal of a kilometre: 1234 m gives round(12.34) = 12, then 1.2km. Below 1000
		// the int cast truncates, so 999.9 m shows 999m.
		return Math.round(distance / 100) / 10.0 + "km";
	}
}
