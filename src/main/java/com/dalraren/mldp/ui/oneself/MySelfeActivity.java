/*
 * Shows the current user's name, coin balance and head picture, first from a cached result and
 * then from a network refresh each time the screen resumes. setupView shows the cache at once, or
 * a progress dialog when no cache exists. onResume posts the user id, and handler caches a
 * successful reply and binds it through setUserData. Taps open the edit screen with the current
 * UserInfoBean or the recharge screen, and Umeng analytics is told of each resume and pause for
 * the page "my".
 */
package com.dalraren.mldp.ui.oneself;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.bean.UserInfoBean;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.ui.login.WellComeActivity;
import com.dalraren.mldp.utils.SaveData;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;
import com.dalraren.mldp.view.ImgCache;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 我的
 * 
 */
public class MySelfeActivity extends Activity implements AllHttpUri {

	/**
	 * 数据保存关键字
	 */
	private final String my_data_key = "my_data_key";
	/**
	 * 头像
	 */
	private ImageView ivHead;

	private ProgressDialog progress = null;

	private TextView tvName;
	private TextView tvTotalMlb;
	private TextView tvTotalRmb;

	private LinearLayout linearBody;
	private LinearLayout linearInfo;
	private LinearLayout linearRechange;

	private UserInfoBean userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onself);

		setupView();
		// Registered here and removed again in onclickItem through ApplicationMLDP.
		ApplicationMLDP.addActivity(this);
	}

	private void setupView() {
		ivHead = (ImageView) findViewById(R.id.oneself_mine_iv);

		tvName = (TextView) findViewById(R.id.oneself_name_iv);

		linearInfo = (LinearLayout) findViewById(R.id.oneself_my_info_linear);

		linearRechange = (LinearLayout) findViewById(R.id.oneself_rechange_linear);

		tvTotalMlb = (TextView) findViewById(R.id.oneself_total_mlb_tv);
		tvTotalRmb = (TextView) findViewById(R.id.oneself_total_rmb_tv);

		linearInfo.setOnClickListener(onclickModifyMyself());
		linearRechange.setOnClickListener(onclickRechange());

		linearBody = (LinearLayout) findViewById(R.id.oneself_body_linear);

		// The body stays hidden until setUserData has data to show, either from the cache below or
		// from the first reply.
		linearBody.setVisibility(View.INVISIBLE);

		// A cached result shows at once; without one, the dialog waits for the request that
		// onResume sends.
		MyselfResoultBean mrb = (MyselfResoultBean) SaveData
				.getObj(my_data_key);
		if (mrb == null) {
			progress = ProgressDialog.show(this, null, "加载中....");
		} else {
			setUserData(mrb);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The request runs on every resume, including the return from the edit screen, so saved
		// changes are fetched again.
		setupData();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("my");
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		

		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("my");
	}

	private void setupData() {

		HashMap<String, String> params = new HashMap<String, String>();

		// The user id comes from the shared user, so a user must already be set before this screen
		// resumes.
		params.put("userId", UserInstance.getUserInstance().getUserInfo().userId);

		NetWorkCore.doPostNotToast(ONESELF_URI, params,
				 handler, this);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// progress is set only when no cache existed at startup.
			if (progress != null) {
				progress.dismiss();
			}
			MyselfResoultBean mrb = JsonUtil
					.getObjFromeJSONObject(msg.obj, MyselfResoultBean.class);
			if (mrb == null) {
				ShowToast.showException(MySelfeActivity.this);
			} else {
				if (CODE_SUCCESS.equals(mrb.code)) {
					// A successful reply replaces the cache, so the next start shows it without
					// waiting.
					SaveData.saveObj(mrb, my_data_key);
					setUserData(mrb);
				} else {
					ShowToast.showLong(MySelfeActivity.this, mrb.msg);
				}
			}
		};
	};

	private void setUserData(MyselfResoultBean mrb) {
		userInfo = mrb.obj;
		// The reply also becomes the shared user and is saved under the welcome screen's user key,
		// keeping both copies in step with this screen.
		UserInstance.getUserInstance().setUserInfo(mrb.obj);
		SaveData.saveObj(UserInstance.getUserInstance().getUserInfo(),
				WellComeActivity.USER_INFO_KEY);
		linearBody.setVisibility(View.VISIBLE);

		tvName.setText(userInfo.userName);
		tvTotalMlb.setText(userInfo.userTotalMlb + "麻辣币");
		// Dividing by 100.0 gives a decimal amount, e.g. 250 coins show as 2.5元人民币.
		tvTotalRmb.setText((userInfo.userTotalMlb / 100.0) + "元人民币");
		ImgCache.getHeadPic(userInfo.userHead, this.ivHead,
				userInfo.userId);

	}

	public void onclickItem(View v) {
		switch (v.getId()) {
		case R.id.oneself_back_iv:

			ApplicationMLDP.removeActivity(this);
			break;

		default:
			break;
		}
	}

	private View.OnClickListener onclickModifyMyself() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MySelfeActivity.this,
						ModifyMyselfActivity.class);

				Bundle bundle = new Bundle();
				// Passes the user from the last bind; before any data arrives this is null, and
				// the edit screen then shows its exception toast.
				bundle.putSerializable(ModifyMyselfActivity.USER_INFO_KEY,
						userInfo);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		};
	}

	private View.OnClickListener onclickRechange() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(new Intent(MySelfeActivity.this,
						RechangeActivity.class));
			}
		};
	}

	/**
	 * 我的信息实体bean
	 * 
	 */
	private class MyselfResoultBean implements Serializable {
		/**
		 * code is checked against CODE_SUCCESS, msg is shown on failure and obj carries the user.
		 */
		public String code;
		public String msg;
		public UserInfoBean obj;
	}
}
