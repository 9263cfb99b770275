/*
 * Settings menu whose onclickSettingItem routes taps by view id. Back hands the activity to
 * ApplicationMLDP.removeActivity. The invite and about rows open InviteFriendActivity and
 * AboutHomeActivity. The update row creates a CheckUpdata with this activity and true.
 */
package com.dalraren.mldp.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;

/**
 * 设置界面
 */
public class SettingActivity extends Activity {

	/** 邀请联系人 */
	private LinearLayout linearInvite;
	/** 关于 */
	private LinearLayout linearAbout;
	/** 检查更新 */
	private LinearLayout linearCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setupView();
		setupData();
		ApplicationMLDP.addActivity(this);
	}

	private void setupView() {
		linearInvite = (LinearLayout) findViewById(R.id.setting_invite_linear);
		linearAbout = (LinearLayout) findViewById(R.id.setting_about_linear);
		linearCheck = (LinearLayout) findViewById(R.id.setting_check_updata_linear);
	}

	private void setupData() {
	}

	public void onclickSettingItem(View v) {
		switch (v.getId()) {
		case R.id.setting_back_iv:
			ApplicationMLDP.removeActivity(this);
			break;
		case R.id.setting_invite_linear:// 邀请联系人界面
			// Each row starts a new activity on top of this one without finishing it, so the
			// settings screen stays on the back stack.
			startActivity(new Intent(this, InviteFriendActivity.class));
			break;
		case R.id.setting_about_linear:// 关于界面
			startActivity(new Intent(this, AboutHomeActivity.class));
			break;
		case R.id.setting_check_updata_linear:// 检查更新
			new CheckUpdata(this, true);
			break;
		}
	}

}
