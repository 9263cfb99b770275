/*
 * Full profile of one user; grade and total are ints, while the comment, reply, praise and trample
 * counts are held as strings.
 */
package com.dalraren.mldp.bean;

import java.io.Serializable;

/**
 * 用户详细信息，登录后保存为当前用户
 */
public class UserInfoBean implements Serializable {
	public String userId;
	public String userName;
	public String userHead;
	public String userGender;
	public String userPhone;
	public int userGrade;
	public int userTotalMlb;
	public String userSignature;
	public String userGPSCity;
	public boolean attentioned;
	public String userCommentCount;
	public String userReCommentCount;
	public String userPraiseCount;
	public String userTrampleCount;
}
