/*
 * Maps the JSON reply for a paged comment list: status code, message and one page of
 * CommentInfoBean items with its paging counters.
 */
package com.dalraren.mldp.ui.activity;

import com.dalraren.mldp.bean.CommentInfoBean;

import java.util.ArrayList;

public class ActivityResoultBean {

	public String code;
	public String msg;
	public ActivityBean obj;
	
	public class ActivityBean {
		
		public int totalPages;
		public int maxPageSize;
		public int totalRows;
		public int currentPage;
		
		public ArrayList<CommentInfoBean> leafData;
	}
	
	
	
}
