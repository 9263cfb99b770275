/*
 * Stand-in of Tencent's QQ sign-in SDK (no registry serves it): the QQ account this device
 * signs in with, read from settings (system properties), so that tests and runs can sign in
 * as different accounts:
 *   qq.openid    the account's openid (unset: no account, sign-in is cancelled)
 *   qq.nickname  nickname, qq.gender 男 or 女, qq.figureurl its head picture URL
 *   qq.ret, qq.msg  the code and message the QQ service gives for the profile (default 0, "")
 */
package com.tencent.connect;

public class QQAccount {
	public static String openId() {
		return System.getProperty("qq.openid");
	}

	static String nickname() {
		return System.getProperty("qq.nickname", "QQ用户");
	}

	static String gender() {
		return System.getProperty("qq.gender", "男");
	}

	static String figureUrl() {
		return System.getProperty("qq.figureurl", "");
	}

	static int ret() {
		return Integer.parseInt(System.getProperty("qq.ret", "0"));
	}

	static String msg() {
		return System.getProperty("qq.msg", "");
	}
}
