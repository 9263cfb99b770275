/*
 * Stand-in of Tencent's QQ sign-in SDK (no registry serves it), a plain sign-in stand-in.
 * There is no QQ client or sign-in screen: the account that signs in is the one the settings
 * name (system properties qq.openid, qq.nickname, qq.gender as 男/女, qq.figureurl; see
 * QQAccount). Like a sign-in screen, it answers later, on the main thread. With no qq.openid
 * set, the user is taken to have cancelled.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.QQAccount;
import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
	private final QQToken token;

	private Tencent(String appId) {
		token = QQToken.forApp(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSessionValid() {
		return token.getOpenId() != null;
	}

	public void logout(Context context) {
		token.setSession(null, null);
	}

	public int reAuth(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String openId = QQAccount.openId();
				if (openId == null) {
					listener.onCancel();
					return;
				}
				token.setSession(openId, UUID.randomUUID().toString());
				try {
					JSONObject answer = new JSONObject();
					answer.put("ret", 0);
					answer.put("msg", "sucess");
					answer.put("openid", openId);
					answer.put("access_token", token.getAccessToken());
					listener.onComplete(answer);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
				}
			}
		});
		return 0;
	}

	/** there is no sign-in screen whose result could arrive here */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
