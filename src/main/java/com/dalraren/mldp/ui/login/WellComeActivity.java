/*
 * Launch screen that either resumes a saved user or signs in through QQ. onCreate opens the shared
 * preferences. It then goes straight to MainActivity when SaveData holds a user; otherwise it
 * starts a LocationMyself lookup. Tapping login runs a chain: QQ authorization, mBaseUIListener, a
 * second user-info fetch through BaseUIListener, tenctentHandler, and loginRegister, which posts
 * the profile to login_uri. handlerLogin saves the returned user and opens MainActivity or
 * BundlePhoneActivity. The class also owns the static image cache and preferences that other
 * classes read, and the callback that fills ImageViews from ImgTag data.
 */
package com.dalraren.mldp.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.trinea.android.common.entity.FailedReason;
import cn.trinea.android.common.service.impl.ImageCache;
import cn.trinea.android.common.service.impl.ImageMemoryCache;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.bean.UserInfoBean;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.ChannelData;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.ui.main.MainActivity;
import com.dalraren.mldp.ui.personal.PersonalActivity;
import com.dalraren.mldp.utils.ImgCacheUtils;
import com.dalraren.mldp.utils.ImgOperate;
import com.dalraren.mldp.utils.ImgTag;
import com.dalraren.mldp.utils.SaveData;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;
import com.dalraren.mldp.view.ImgCache;
import com.dalraren.mldp.view.LookPhotosActivity;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 欢迎Activity
 */
public class WellComeActivity extends Activity implements AllHttpUri{
	/**
	 * Static cache shared beyond this screen; its listener and "img" storage are set in onCreate.
	 */
	public static final ImageCache IMG_CACE=new ImageCache();
	/**
	 * Location preferences are static so LocationMyself can write fixes and read fallbacks; both
	 * are null until setupUser runs.
	 */
	public static SharedPreferences preLen;
	public static SharedPreferences preLong;
	public static final String LOCATION_KEY="save__location_key";
	private LocationMyself location;
	private Dialog locationDialog;
	/**
	 * Set true only by a what==1 location message.
	 */
	private boolean isCompleteLocation=false;
	/**
	 * SaveData key for the logged-in UserInfoBean; BundlePhoneActivity writes under the same key.
	 */
	public static final String USER_INFO_KEY="user_info_key";
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("wellcome");
		MobclickAgent.onResume(this);
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("wellcome");;
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.updateOnlineConfig(this);
		setContentView(R.layout.activity_wellcome);
		getDevierId();
		ApplicationMLDP.addActivity(this);
		// Holds the "bundle" flag that handlerLogin uses to offer phone binding only once.
		preferenceBundlePhone=getSharedPreferences("bundle", MODE_PRIVATE);
		setupUser();
		// These run after setupUser even when it has already started MainActivity, so the cache
		// gets its listener either way.
		IMG_CACE.setOnImageCallbackListener(imageCall);
		IMG_CACE.initData(this, "img");
	}
	private void getDevierId() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}
	private void setupUser(){
		preLen=getSharedPreferences("len", MODE_PRIVATE);
		preLong=getSharedPreferences("lon", MODE_PRIVATE);
		// A non-null stored user means an earlier login was saved, so the login screen is skipped.
		UserInstance.getUserInstance().setUserInfo(
				(UserInfoBean)SaveData.getObj(USER_INFO_KEY));
		if(UserInstance.getUserInstance().getUserInfo()!=null){
			startActivity(new Intent(this, MainActivity.class));
			ApplicationMLDP.removeActivity(this);
		}else{
			// With false no dialog is shown; LocationMyself itself always gets false here.
			setupDataLocation(false);
		}
	}
	private void setupDataLocation(boolean isShowToast) {
		location=new LocationMyself(getApplicationContext(),locationHandler, false);
		if(isShowToast){
			locationDialog=new Dialog(this, R.style.myDialog);
			locationDialog.setContentView(R.layout.dialog_location);
			locationDialog.show();
		}
	}
	
	/**
	 * Any location message closes the dialog if one exists; only what==1 marks the location as
	 * complete.
	 */
	private Handler locationHandler= new Handler(){
		public void handleMessage(Message msg) {
			if(locationDialog!=null){
				locationDialog.dismiss();
			}
			if(msg.what==1 ){
				isCompleteLocation=true;
			}
		}
	};
	public void onclickLogin(View view){
		switch (view.getId()) {
		case R.id.wellcome_sina_linear:
			setupQQData();
			break;
		default:
			break;
		}
	}
	private QQAuth mQQAuth;  
	private static final String TENCENT_APPID="YOUR_QQ_APP_ID";
	private Tencent tencent;  
	private UserInfo mInfo;  
	private final String SCOPE = "get_user_info,add_topic";   
	/**
	 * The progress dialog is cancelable and is dismissed only in handlerLogin, after the server's
	 * login reply.
	 */
	private void setupQQData() {
		progressQQ=ProgressDialog.show(WellComeActivity.this,
				null,"登陆中", true, true);
		mQQAuth = QQAuth.createInstance(TENCENT_APPID, WellComeActivity.this.getApplicationContext());
		tencent  = Tencent.createInstance(TENCENT_APPID, getApplicationContext());    
		// Both branches end in reAuth; a valid session is logged out first so authorization always
		// starts fresh.
		if(!tencent.isSessionValid()) {
			tencent.reAuth(this, SCOPE, mBaseUIListener);
		}else{
			tencent.logout(this.getApplicationContext());
			tencent.reAuth(this, SCOPE, mBaseUIListener);
		}
		// The first user-info request goes to mBaseUIListener, whose onComplete decides whether to
		// fetch again.
		mInfo = new UserInfo(WellComeActivity.this, mQQAuth.getQQToken());  
		mInfo.getUserInfo(mBaseUIListener);  
	}
	private mBaseUIListener mBaseUIListener=new mBaseUIListener();
	private class mBaseUIListener  implements IUiListener  {  
		@Override  
		public void onCancel() {}
		@Override  
		public void onError(UiError error) {  }
		@Override  
		public void onComplete(Object obj) {  
			JSONObject response=(JSONObject)obj;
			QQLogonBean qqBean=JsonUtil.getObjFromeJSONObject(
					response.toString(), QQLogonBean.class);
			// Only a reply whose msg equals "sucess" starts the second fetch; its openid is kept
			// in openId for loginRegister.
			if(qqBean!=null&&"sucess".equals(qqBean.msg)){
				mInfo.getUserInfo(new BaseUIListener());
				openId=qqBean.openid;
			}
		} 
	}  
	/**
	 * Hands the JSON to tenctentHandler, created on the UI thread, so the profile is handled
	 * there.
	 */
	private class BaseUIListener  implements IUiListener  {  
		@Override  
		public void onCancel() {}
		@Override  
		public void onError(UiError error) {  }
		@Override  
		public void onComplete(Object json) {  
			Message msg=tenctentHandler.obtainMessage();
			msg.obj=json;
			tenctentHandler.sendMessage(msg);
		}  
	} 
	private String openId="";
	private Handler tenctentHandler= new Handler(){
		public void handleMessage(Message msg) {
			JSONObject response=(JSONObject)msg.obj;
			QQInfoBean info=JsonUtil.getObjFromeJSONObject(
					response.toString(), QQInfoBean.class);
			if(info!=null){
				// ret is compared as a string: "0" registers, "100030" re-authorizes with a
				// different scope through mBaseUIListener, and any other value shows msg.
				if("0".equals(info.ret)){
					loginRegister(info,openId);
				}else if("100030".equals(info.ret)){
					ShowToast.showLong(WellComeActivity.this, "请重新选择账号进行授权!");
					tencent.reAuth(WellComeActivity.this, 
							"get_simple_userinfo,add_topic", mBaseUIListener);
				}else{
					ShowToast.showLong(WellComeActivity.this, info.msg);
				}
			}
		}
	};
	/**
	 * Field names match the JSON keys JsonUtil reads; ret is an int here but a String in
	 * QQInfoBean.
	 */
	private class QQLogonBean{
		public String msg;
		public int ret;
		public String openid;
	}
	private class QQInfoBean{
		public String msg;
		public String ret;
		public String nickname;
		public String gender;
		public String figureurl_qq_2;
	}
	private ProgressDialog progressQQ;
	private boolean isFirst=false;
	/**
	 * "bundle" defaults to true and is set to false after the bind screen is offered once.
	 */
	public static SharedPreferences preferenceBundlePhone;
	private Handler handlerLogin=new Handler(){
		public void handleMessage(Message msg) {
			if(progressQQ!=null){
				progressQQ.dismiss();
			}
			// what==0 is treated as a failed request.
			if(msg.what==0){
				ShowToast.showException(WellComeActivity.this);
			}else{
				LoginResoultBean res=JsonUtil
						.getObjFromeJSONObject(msg.obj, LoginResoultBean.class);
				if(res==null){
					ShowToast.showException(WellComeActivity.this);
				}else if(res.code.equals(CODE_SUCCESS)){
					// Either test sends the user to MainActivity. For example, a userPhone
					// containing "1" goes there, and so does any user once the flag is false. An
					// empty userPhone with the flag still true opens BundlePhoneActivity instead.
					if(res.obj.userPhone.indexOf("1")>=0|
							!preferenceBundlePhone.getBoolean("bundle", true)){
						startActivity(new Intent(WellComeActivity.this, MainActivity.class));
						SaveData.saveObj(res.obj, USER_INFO_KEY);
					}else{
						// The user is saved before binding too, so BundlePhoneActivity and the
						// next launch can read it.
						SaveData.saveObj(res.obj, USER_INFO_KEY);
						startActivity(new Intent(WellComeActivity.this, BundlePhoneActivity.class));
						preferenceBundlePhone.edit().putBoolean("bundle", false).commit();
					}
					ApplicationMLDP.removeActivity(WellComeActivity.this);
				}else{
					ShowToast.showLong(WellComeActivity.this, res.msg);
					Log.i("info", "保存异常");
				}
			}
		};
	};
	private class LoginResoultBean{
		private String code;
		private String msg;
		private UserInfoBean obj;
	}
	/**
	 * userId receives the QQ openid and is sent as userLoginQQId.
	 */
	private void loginRegister(QQInfoBean info ,String userId) {
		HashMap<String, String> params=new HashMap<String, String>();
		params.put("userName", info.nickname);
		// Strips every backslash from the avatar URL, so "a\/b" becomes "a/b".
		String head=info.figureurl_qq_2.replaceAll("\\\\", "");
		params.put("userHead",head);
		// Any gender other than that exact string, including null, is sent as "g".
		if("男".equals(info.gender)){
			params.put("userGender", "b");
		}else{
			params.put("userGender", "g");
		}
		params.put("typeId", "0");
		params.put("userLoginQQId", userId);
		// Coordinates come from UserInstance, which LocationMyself fills only on its fallback
		// path.
		params.put("location.lng", UserInstance.getUserInstance().getLongitude()+"");
		params.put("location.lat", UserInstance.getUserInstance().getLatitude()+"");
		params.put("userMark", ChannelData.userMark);
		params.put("userSubMark", ChannelData.userSubMark);
		params.put("userTelCode", ChannelData.getDeviceId(this));
		NetWorkCore.doPostNotToast(login_uri, params, handlerLogin, this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
		  // Forwards the activity result so the QQ SDK can finish authorization; tencent is
		  // created in setupQQData.
		  tencent.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Callback for IMG_CACE: the ImgTag on each view decides the placeholder, whether a loaded
	 * image is drawn, and the click action.
	 */
	private ImageMemoryCache.OnImageCallbackListener imageCall=new ImageMemoryCache.OnImageCallbackListener() {
		private static final long serialVersionUID = 1L;
		public void onPreGet(String imageUrl, View view) {
			// A view without an ImgTag is only logged and left unchanged.
			ImgTag tag=(ImgTag) view.getTag();
			if(tag==null){
				Log.i("img", "tag:null");
			}else{
				ImageView iv=(ImageView) view;
				if(tag.isHead){
					iv.setBackgroundResource(R.drawable.default_head);
				}else{
					ImgCacheUtils.setImageBitmap(
							WellComeActivity.this,iv, 
							R.drawable.fangzhaopian,
							tag.width,tag.height);
				}
			}
		}
		@SuppressWarnings("deprecation")
		public void onGetSuccess(String imageUrl, Drawable imageDrawable, View view,
				boolean isInCache) {
			// A null URL or drawable is ignored, leaving the placeholder.
			if(imageUrl==null||imageDrawable==null){
			}else{
				ImgTag tag=(ImgTag) view.getTag();
				// Untagged views are skipped. Plain images without a zoom URI, and heads without a
				// userId, get the drawable directly with no click action.
				if(tag==null){
				}else if(!tag.isHead&&tag.imgZoomUri==null){
					((ImageView) view).setBackgroundDrawable(imageDrawable);
				}else if(tag.isHead&&tag.userId==null){
					((ImageView) view).setBackgroundDrawable(imageDrawable);
				}else{
					// Otherwise the image is drawn only when the loaded URL matches the URL the
					// tag now names, so a result for a different URL leaves the view as it is.
					if(!tag.isHead&&ImgCache.isEquesImgUrl(tag.imgZoomUri, imageUrl)){
						((ImageView) view).setBackgroundDrawable(imageDrawable);
						view.setOnClickListener(onclickImg(imageDrawable,tag.imgRealUri));
					}
					if(tag.isHead&&ImgCache.isEquesImgUrl(tag.imgRealUri, imageUrl)){
						// Circle heads are redrawn through ImgOperate.getCirclemBitmap, which
						// needs the drawable to be a BitmapDrawable.
						if(tag.isCircle){
							((ImageView) view).setBackgroundDrawable(
									new BitmapDrawable(ImgOperate.
											getCirclemBitmap(((BitmapDrawable)imageDrawable).getBitmap())));
						}else{
							((ImageView) view).setBackgroundDrawable(imageDrawable);
						}
						if(tag.userId!=null){
							view.setOnClickListener(onclickHead(tag.userId));
						}
					}
				}
			}
		}
		public void onGetFailed(String imageUrl, Drawable imageDrawable, View view, FailedReason failedReason) {
		}
	};
	/**
	 * The click opens LookPhotosActivity with the full-size URI and the already loaded drawable.
	 */
	private View.OnClickListener onclickImg(final Drawable bmp,final String imageUrl){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LookPhotosActivity.startLookPhoto(WellComeActivity.this, imageUrl,bmp);
			}
		};
	}
	/**
	 * The click opens PersonalActivity for the user named in the tag.
	 */
	private View.OnClickListener onclickHead(final String userId){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PersonalActivity.startPersonalActivity(WellComeActivity.this,userId);
			}
		};
	}
}
