/*
 * Creation time held as strings; StaticMethod parses time as milliseconds and hours and minutes as
 * integers.
 */
package com.dalraren.mldp.bean;

import java.io.Serializable;

/**
 * 服务器返回的时间（java.util.Date 的字段形式，月份从0开始）
 */
public class CreateTime implements Serializable {
	public String time;
	public String month;
	public String date;
	public String hours;
	public String minutes;
}
