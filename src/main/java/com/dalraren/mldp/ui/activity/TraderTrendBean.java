/*
 * Mirrors the JSON response used by TraderFragment: a code, a message and an obj that holds an
 * activities page, a winner page and a question item. Each page carries its paging figures as
 * strings, plus a leafData list. Every class implements Serializable, since the whole object is
 * handed to SaveData.saveObj. The nested classes are inner classes, so each instance also holds a
 * reference to its enclosing TraderTrendBean.
 */
package com.dalraren.mldp.ui.activity;

import com.dalraren.mldp.bean.CreateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class TraderTrendBean implements Serializable {
	public String code;
	public String msg;
	public TraderBean obj;
	
	class TraderBean implements Serializable {
		public ActivitiesResoult activities;
		public WinnerResoult winner;
		public AskBeanResoult askAndAnswer;
	}
	
	class AskBeanResoult implements Serializable {
		public String id;
		public String aaaTitle;
		public String aaaContext;
		public CreateTime aaaCreateTime;
		public CreateTime aaaUseTime;
		public String aaaHerder;
		public String aaaFoolder;
		public String aaaRigth;
		public String aaaAsk;
		public HashMap<String,String> aaaOption;
	}
	
	class WinnerResoult implements Serializable {
		/**
		 * TraderFragment parses this with Integer.parseInt to bound its more requests, so it must
		 * hold a whole number.
		 */
		public String totalPages;
		public String totalRows;
		public String currentPage;
		public String maxPageSize;
		public ArrayList<WinerBean> leafData;
	}
	
	class WinerBean implements Serializable {
		public String resId;
		public String actId;
		public String title;
		/**
		 * Name arrays for prize levels 1 to 4, paired by number with prize1 to prize4;
		 * PariseAdapter copies these eight fields into PariseBean.
		 */
		public String[] context1;
		public String[] context2;
		public String[] context3;
		public String[] context4;
		public String mlzs1;
		public String mlzs2;
		public String mlzs3;
		public String mlzs4;
		public String prize1;
		public String prize2;
		public String prize3;
		public String prize4;
		public String businessStatus;
		public CreateTime createTime;
	}
	
	public class ActivitiesResoult implements Serializable {
		public String totalPages;
		public String totalRows;
		public String currentPage;
		public String maxPageSize;
		public ArrayList<ActivityBean> leafData;
	}
	
	class ActivityBean implements Serializable {
		public String id;
		public String comId;
		public String title;
		public String resName;
		public String resId;
		public String context;
		public String titlePic;
		public String businessStatus;
		public CreateTime createTime;
		public CreateTime beginTime;
		public CreateTime endTime;
		public String winner;
		public String winnerCount;
		public String winnerContext;
		public String foolder;
		public String header;
		public CreateTime laseActiviTime;
	}
}
