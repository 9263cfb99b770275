/*
 * Payload of a chart reply: plutocrat fills the leader header and mortal fills the list rows.
 */
package com.dalraren.mldp.ui.thecharts;

import com.dalraren.mldp.bean.CommentInfoBean;

import java.io.Serializable;
import java.util.ArrayList;

public class ThechartBean implements Serializable {

	public ArrayList<CommentInfoBean> plutocrat;
	public ArrayList<CommentInfoBean> mortal;
	
}
