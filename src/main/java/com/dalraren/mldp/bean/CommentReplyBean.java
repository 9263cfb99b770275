/*
 * One reply to a comment: who wrote it, when, and its text.
 */
package com.dalraren.mldp.bean;

import java.io.Serializable;

/**
 * 评论的一条回复
 */
public class CommentReplyBean implements Serializable {
	public UserSimpleInfoBean commentReplyUserSimpleInfo;
	public CreateTime createTime;
	public String commentReplyContext;
}
