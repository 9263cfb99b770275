/*
 * Short user summary attached to comments and replies; userGrade is a level number that
 * StaticMethod.getGrade turns into LVn.
 */
package com.dalraren.mldp.bean;

import java.io.Serializable;

/**
 * 评论、回复、动态里附带的用户简要信息
 */
public class UserSimpleInfoBean implements Serializable {
	public String userId;
	public String userName;
	public String userHead;
	public int userGrade;
	public String userGender;
	public int userTotalMlb;
	public String userRatio;
	public String userPhone;
	public boolean attened;
}
