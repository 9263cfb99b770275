package com.dalraren.mldp.http;

/**
 * 访问接口常量类
 *
 */
public interface VOContext {/*
														*********************************************************************** 
														* 不合法列表 * 0005 操作失败，已超过指定操作次数 * 0004 非法参数 * 0006 评论不存在 * 0003 验证错误
														* * 0002 用户不存在 * 0001 用户已存在 * 0000 操作成功 *
														***********************************************************************
														*/

	/**成功的服务器代码*/
	public static final String CODE_SUCCESS = "0000";

	/**成功的服务器提示语*/
	public static final String MSG_SUCCESS = "scuess";

	/**失败的服务器代码*/
	public static final String CODE_FAILED = "1111";

	/**失败的服务器提示语*/
	public static final String MSG_FAILED = "服务器繁忙";

	/**用户已存在的服务器代码*/
	public static final String CODE_USER_ALREADY = "0001";

	/**用户已存在的服务器描述*/
	public static final String MSG_USER_ALREADY = "用户已存在";

	/** 用户不存在的服务器代码常量 */
	public static final String CODE_USER_NOT_FOUND = "0002";

	/**  用户不存在的服务器描述常量 */
	public static final String MSG_USER_NOT_FOUND = "用户不存在";

	/**验证异常代码常量*/
	public static final String CODE_VERIFICATION_EXCEPTION = "0003";

	/**验证异常描述常量*/
	public static final String MSG_VERIFICATION_EXCEPTION = "验证错误";

	/**非法参数代码常量*/
	public static final String CODE_ILLEGAL_ARGUMENT = "0004";

	/**非法参数描述常量*/
	public static final String MSG_ILLEGAL_ARGUMENT = "参数错误";

	/**操作失败异常代码常量*/
	public static final String CODE_OPERATE_FAIL = "0005";

	/** 操作失败(用户操作次数过多) 异常描述常量*/
	public static final String MSG_OPERATE_FAIL = "用户操作次数过多";

	/**评论不存在代码常量*/
	public static final String CODE_COMMENT_NOT_FOUND = "0006";

	/**评论不存在异常描述常量*/
	public static final String MSG_COMMENT_NOT_FOUND = "评论不存在";

	/**通用操作失败异常代码常量*/
	public static final String CODE_COMMON_OPERATE_FAIL = "0007";

	/**通用操作失败异常描述常量*/
	public static final String MSG_COMMON_OPERATE_FAIL = "操作失败";

	/**手机号码已经绑定代码常量*/
	public static final String CODE_BUNDLE_PHONE = "1038";
	
	
}
