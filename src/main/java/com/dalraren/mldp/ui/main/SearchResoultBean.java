/*
 * Serializable result holder: a code, a message and a nested page object with string page counters
 * and one LogInfoBean.
 */
package com.dalraren.mldp.ui.main;

import com.dalraren.mldp.bean.LogInfoBean;

import java.io.Serializable;

public class SearchResoultBean implements Serializable{
	private String code;
	private String msg;
	private LoginPoiBean obj;
	
	private class LoginPoiBean implements Serializable{
		private String currentPage;
		private String maxPageSize;
		private String totalPages;
		private String totalRows;
		private LogInfoBean leafData;
	}
}
