/*
 * Serializable holder for one latitude and longitude pair.
 */
package com.dalraren.mldp.ui.login;

import java.io.Serializable;

/**
 * 定位信息
 *
 */
public class MyBDLocation implements Serializable{
	public double latitude;
	public double longitude;

}
