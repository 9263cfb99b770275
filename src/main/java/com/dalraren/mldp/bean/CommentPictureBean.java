/*
 * Addresses of a comment's full picture and its thumbnail, with the picture's pixel size.
 */
package com.dalraren.mldp.bean;

import java.io.Serializable;

/**
 * 评论图片：原图和缩略图地址及尺寸
 */
public class CommentPictureBean implements Serializable {
	public String commentPicURL;
	public String commentThumbnailURL;
	public int commentPicWidth;
	public int commentPicHeight;
}
