/*
 * Stand-in of Tencent's QQ sign-in SDK (no registry serves it): the session of one app id,
 * shared by QQAuth, Tencent and UserInfo. openId is null until an account has signed in.
 */
package com.tencent.connect.auth;

import java.util.HashMap;

public class QQToken {
	private static final HashMap<String, QQToken> SESSIONS = new HashMap<String, QQToken>();
	private String openId;
	private String accessToken;

	public static synchronized QQToken forApp(String appId) {
		QQToken token = SESSIONS.get(appId);
		if (token == null) {
			token = new QQToken();
			SESSIONS.put(appId, token);
		}
		return token;
	}

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setSession(String openId, String accessToken) {
		this.openId = openId;
		this.accessToken = accessToken;
	}
}
