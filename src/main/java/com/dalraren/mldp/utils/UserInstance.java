/*
 * Lazy singleton for the current user and location. The user is cached in a static field; when
 * that field is null, it is loaded from SaveData under WellComeActivity.USER_INFO_KEY and cached.
 * The latitude and longitude getters read WellComeActivity's preferences, not the fields that the
 * setters write.
 */
package com.dalraren.mldp.utils;

import android.util.Log;

import com.dalraren.mldp.bean.UserInfoBean;
import com.dalraren.mldp.ui.login.WellComeActivity;

public class UserInstance {
	private static UserInfoBean userInfo;
	private static UserInstance userInstance=null;
	private float latitude;
	private float longitude;
	
	private UserInstance(){
		
	}
	
	public static UserInstance getUserInstance(){
		// userInfo is static, so its value is shared no matter which instance is returned.
		return userInstance==null?(userInstance=new UserInstance()):userInstance;
	}
	
	public UserInfoBean getUserInfo() {
		UserInfoBean userInfo;
		if(UserInstance.userInfo!=null){
			userInfo = UserInstance.userInfo;
		}else{
			userInfo=(UserInfoBean) SaveData.getObj(WellComeActivity.USER_INFO_KEY);
			Log.i("info", "获取到的用户信息为空,从本地获取:"+userInfo);
			// If the stored object is also missing, null is cached, so the next call reads from
			// disk again.
			setUserInfo(userInfo);
		}
		return userInfo;
	}

	public void setUserInfo(UserInfoBean userInfo) {
		UserInstance.userInfo = userInfo;
	}

	public float getLatitude() {
		// Reads key "len" from preLen, or returns 1 when the key is absent; setLatitude does not
		// affect this value.
		return WellComeActivity.preLen.getFloat("len", 1);
	}

	public float getLongitude() {
		return WellComeActivity.preLong.getFloat("lon", 1);
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

}
