/*
 * Holds the parsed restaurant-comments reply: code and msg carry the status, and plusObj holds the
 * friend and other comment pages. The friend and other types have identical paging counts plus
 * leafData, the comments that are listed. RestraurantAcitivity caches the whole object through
 * SaveData, which is why every level is Serializable.
 */
package com.dalraren.mldp.ui.restraurant;

import com.dalraren.mldp.bean.CommentInfoBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 搜索餐厅详情
 */
public class RestraurantResoultBean implements Serializable {

	public String code, msg;
	public RestraurantBean plusObj;

	public class RestraurantBean implements Serializable {
		/**朋友评论**/
		public RestraurantFriend friend;
		/**其他人可见的**/
		public RestraurantStranger other;
	}
	//------------------朋友可见的-----------------------//
	public class RestraurantFriend implements Serializable {
		public int currentPage, maxPageSize, totalPages, totalRows;
		public ArrayList<CommentInfoBean> leafData;
	}
	//------------------其他人可见的-----------------------//
	public class RestraurantStranger implements Serializable {
		public int currentPage, maxPageSize, totalPages, totalRows;
		public ArrayList<CommentInfoBean> leafData;
	}

}
