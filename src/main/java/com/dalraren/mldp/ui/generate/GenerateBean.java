/*
 * Serializable data of a newly created comment, handed to CommentGenerateActivity through an
 * intent extra. Index and coin values are held as strings and parsed by the reader.
 */
package com.dalraren.mldp.ui.generate;

import com.dalraren.mldp.bean.CommentPictureBean;
import com.dalraren.mldp.bean.CreateTime;
import com.dalraren.mldp.bean.UserSimpleInfoBean;

import java.io.Serializable;

/**
 * 产生评论成功后，返回的评论实体类
 */
public class GenerateBean implements Serializable{

	public String cityMinPlutocratZS;
	public String commentContext;
	public String commentContextMlzp;
	public String commentId;
	public String commentMlb;
	public String commentMlzs;
	public CommentPictureBean commentPicture;
	public UserSimpleInfoBean commentUserSimpleInfo;
	public CreateTime createTime;
	
	
}
