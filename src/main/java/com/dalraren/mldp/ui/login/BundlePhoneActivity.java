/*
 * Screen where the logged-in user binds a phone number or skips that step. onclickBtn handles both
 * buttons. On confirm it checks the number, sends it with the cached userId by GET, and the reply
 * comes back to handler. There a successful reply replaces the stored user. Both the skip path and
 * a successful bind open MainActivity, or RechangeActivity when the launching intent carried
 * RECHANGE_PAGE_KEY.
 */
package com.dalraren.mldp.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.bean.UserInfoBean;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.ui.main.MainActivity;
import com.dalraren.mldp.ui.oneself.RechangeActivity;
import com.dalraren.mldp.utils.SaveData;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 绑定手机界面
 *
 */
public class BundlePhoneActivity extends Activity implements AllHttpUri{
	private EditText etPhone;
	/**
	 * Accepts exactly 11 digits that start with 1: "13912345678" passes, while "23912345678" or a
	 * 12-digit string fails.
	 */
	public static final String MATHS_PHONE="^1[0-9]{10}$";
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("bundle");
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("bundle");
		// Paired with the addActivity call made in setupView.
		ApplicationMLDP.removeActivity(this);
	}
	/**
	 * Only the presence of a string extra under this key is checked, never its value; any non-null
	 * value sends both skip and success to RechangeActivity.
	 */
	public static String RECHANGE_PAGE_KEY="which_page_key";
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bundle_phone);
		setupView();
		setupData();
	}
	
	private void setupView() {
		etPhone=(EditText)findViewById(R.id.bundle_phone_et);
		ApplicationMLDP.addActivity(this);
	}

	private void setupData() {
		
	}
	/**
	 * Dispatches on the clicked view's id; ids other than the two buttons fall through to default
	 * and do nothing.
	 */
	public void onclickBtn(View view){
		switch (view.getId()) {
		case R.id.bundle_phone_jump_btn:
			if(getIntent().getStringExtra(RECHANGE_PAGE_KEY)==null){
				startActivity(new Intent(this, MainActivity.class));
			}else{
				startActivity(new Intent(this, RechangeActivity.class));
			}
			ApplicationMLDP.removeActivity(this);
			break;

		case R.id.bundle_phone_confirm_btn:
			String phone_num=etPhone.getText().toString();
			// The empty check comes first so a blank field gets its own message; the format check
			// then rejects anything else that does not match MATHS_PHONE.
			if(phone_num.equals("")){
				Toast.makeText(this, "号码不能为空!", Toast.LENGTH_SHORT).show();
				return;
			}else if(!phone_num.matches(MATHS_PHONE)){
				ShowToast.showLong(this, "请输入正确的手机号码!");
				return;
			}else{
				HashMap<String, String> paraMaps=new HashMap<String, String>();
				// userId is read from the user held by UserInstance, so that user must already be
				// set when confirm is pressed.
				paraMaps.put("userId", UserInstance.getUserInstance().getUserInfo().userId+"");
				paraMaps.put("UserPhone", phone_num);
				// No navigation happens here; the outcome is decided when the reply reaches
				// handler.
				NetWorkCore.doGet(BUNDLE_PHONE_URI, paraMaps, handler, this);
			}
			break;

		default:
			break;
		}
	}
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			BundleBean bb=JsonUtil.getObjFromeJSONObject(msg.obj, BundleBean.class);
			// A null parse result means the reply could not be turned into a BundleBean; only a
			// network message is shown and the user stays on this screen.
			if(bb==null){
				Toast.makeText(BundlePhoneActivity.this, "网络部给力，请稍后再试!", Toast.LENGTH_SHORT).show();
			}else if(bb.code.equals(CODE_SUCCESS)){
				UserInstance.getUserInstance().setUserInfo(bb.obj);
				SaveData.saveObj(bb.obj, WellComeActivity.USER_INFO_KEY);
				if(getIntent().getStringExtra(RECHANGE_PAGE_KEY)==null){
					startActivity(new Intent(BundlePhoneActivity.this, MainActivity.class));
				}else{
					startActivity(new Intent(BundlePhoneActivity.this, RechangeActivity.class));
				}
				ApplicationMLDP.removeActivity(BundlePhoneActivity.this);
			}else{
				// Any code other than CODE_SUCCESS shows the server's msg and keeps the screen
				// open for another try.
				Toast.makeText(BundlePhoneActivity.this,bb.msg, Toast.LENGTH_SHORT).show();
			}
		};
	};
	/**
	 * Filled by JsonUtil from a reply with code, msg and obj fields; on success obj is the updated
	 * user stored under WellComeActivity.USER_INFO_KEY.
	 */
	private class BundleBean{
		private String code;
		private String msg;
		private UserInfoBean obj;
	}

}
