/*
 * Slides a side view open or shut by stepping its width on a background thread and posting each
 * width as a message's what to handler. handler runs on the looper of the thread that built the
 * drawer; it sets the drawer's layout width and gives the body a right padding of minus that
 * width. All four statics are shared by every instance, and the constructor overwrites rightSpace
 * with 80% of ApplicationMLDP.screenWidth, so the screen width must be set first.
 */
package com.dalraren.mldp.ui.main;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.dalraren.mldp.ApplicationMLDP;

public class MyDrawer {
	/** 是否打开的标识 **/
	public static boolean isOpen = false;
	/** 展开时的时间间隔 **/
	public static int speed = 3;
	/** 展开时的每次步进值 **/
	public static int smoothness = 10;
	/** 展开后的宽度，屏幕宽度的0.8 **/
	public static int rightSpace = 800;
	/** 抽屉视图 **/
	private View viewDrawer;
	/** 主体视图 **/
	private View viewBody;
	/** 抽屉的布局参数 **/
	private ViewGroup.LayoutParams params;

	public MyDrawer(View viewDrawer, View viewBody) {
		super();
		this.viewDrawer = viewDrawer;
		this.viewBody = viewBody;
		params = viewDrawer.getLayoutParams();
		rightSpace = (int) (ApplicationMLDP.screenWidth * 0.8);
	}

	/** 打开 **/
	public void openDrawer() {
		isOpen = true;
		new Thread() {
			int index = 0;

			public void run() {
				// For example, with rightSpace 864 and smoothness 10 the steps go 10, 20, …, 860,
				// and then 870 is clamped to 864, a step every 3 ms.
				while (index < rightSpace) {
					index += smoothness;
					if (index >= rightSpace) {
						index = rightSpace;
					}
					handler.sendEmptyMessage(index);
					try {
						sleep(speed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}

	/** 关闭 **/
	public void closedDrawer() {
		isOpen = false;
		new Thread() {
			int index = rightSpace;

			public void run() {
				while (index > 0) {
					index -= smoothness;
					if (index <= 0) {
						index = 0;
					}
					handler.sendEmptyMessage(index);
					try {
						sleep(speed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}

	/** 没有动画效果的立即闭合 **/
	public void closedNow() {
		// Skips the animation and resets the width and padding synchronously; it does nothing
		// while the drawer is flagged closed.
		if (isOpen) {
			isOpen = false;
			params.width = 0;
			viewDrawer.setLayoutParams(params);
			viewBody.setPadding(0, 0, 0, 0);
		}
	}

	/** 处理动画的handler **/
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			viewBody.setPadding(0, viewDrawer.getPaddingTop(), -msg.what,
					viewDrawer.getPaddingBottom());
			params.width = msg.what;
			viewDrawer.setLayoutParams(params);
		};
	};

}
