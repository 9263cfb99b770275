/*
 * Stand-in of Tencent's QQ sign-in SDK (no registry serves it): the profile of the signed-in
 * account, answered later on the main thread from the settings of QQAccount. Before any account
 * has signed in, the answer is ret 100030 (the app asks for sign-in again).
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject answer = new JSONObject();
					if (token.getOpenId() == null) {
						answer.put("ret", 100030);
						answer.put("msg", "请先授权");
					} else {
						answer.put("ret", QQAccount.ret());
						answer.put("msg", QQAccount.msg());
						answer.put("nickname", QQAccount.nickname());
						answer.put("gender", QQAccount.gender());
						answer.put("figureurl_qq_2", QQAccount.figureUrl());
					}
					listener.onComplete(answer);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
				}
			}
		});
	}
}
