/*
 * Serializable form of one comment as the server sends it: the author's summary, creation time,
 * text, several counters, a picture and the replies, which sit in ReplyLines.leafData.
 */
package com.dalraren.mldp.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一条评论
 */
public class CommentInfoBean implements Serializable {
	public String commentId;
	public UserSimpleInfoBean commentUserSimpleInfo;
	public CreateTime createTime;
	public String commentContext;
	public int commentMlzs;
	public int commentPlusMlzs;
	public int commentPraiseCount;
	public int commentNegativeCount;
	public int commentReplyCount;
	public CommentPictureBean commentPicture;
	public ReplyLines replyLines;

	/** 评论的回复列表（分页形式） */
	public static class ReplyLines implements Serializable {
		public ArrayList<CommentReplyBean> leafData;
	}
}
