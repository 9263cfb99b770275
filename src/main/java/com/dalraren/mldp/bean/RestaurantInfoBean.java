/*
 * Serializable restaurant record; ApplicationMLDP.poiList holds a list of them, and
 * getShortDistance formats distance as m or km.
 */
package com.dalraren.mldp.bean;

import java.io.Serializable;

/**
 * 餐厅信息，distance为离当前位置的距离（米）
 */
public class RestaurantInfoBean implements Serializable {
	public String restaurantId;
	public String restaurantName;
	public String restaurantAddress;
	public String restaurantPhone;
	public int restaurantCommentCount;
	public double distance;
}
