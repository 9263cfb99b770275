/*
 * Shows the about screen and routes its taps: the back image goes to
 * ApplicationMLDP.removeActivity, and the about_home_xieyi item opens AboutActivity.
 */
package com.dalraren.mldp.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;

public class AboutHomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_home);

		// Registering here pairs with the removeActivity call in the back branch.
		ApplicationMLDP.addActivity(this);
	}

	/**
	 * 条目点击事件
	 */
	public void onclickAboutItem(View v) {
		switch (v.getId()) {
		case R.id.about_back_home_iv:
			ApplicationMLDP.removeActivity(this);
			break;
		case R.id.about_home_xieyi:
			startActivity(new Intent(this, AboutActivity.class));
			break;

		default:
			break;
		}
	}
}
