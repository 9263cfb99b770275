package com.dalraren.mldp.bean;

import java.io.Serializable;

/**
 * 搜索结果里的条目类型（未使用字段）
 */
public class LogInfoBean implements Serializable {
}
