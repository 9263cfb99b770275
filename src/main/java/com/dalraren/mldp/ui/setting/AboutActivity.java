/*
 * Screen that shows the user agreement layout. It registers with ApplicationMLDP when created, so
 * exitAllActivity can finish it, and its back handler finishes it through removeActivity.
 */
package com.dalraren.mldp.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;

/**
 * 用户协议
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		ApplicationMLDP.addActivity(this);
	}

	public void onclickBack(View v) {
		ApplicationMLDP.removeActivity(this);
	}
}
