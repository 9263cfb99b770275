package com.dalraren.mldp.ui.oneself;

/**
 * 我的实体
 * 
 */
public class MyselfBean {
}
