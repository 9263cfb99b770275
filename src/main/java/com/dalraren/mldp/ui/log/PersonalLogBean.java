/*
 * Holds one log record from the server reply; LogActivity picks the row layout from recordBaseType
 * and recordSubType, both numeric strings.
 */
package com.dalraren.mldp.ui.log;

import com.dalraren.mldp.bean.CreateTime;
import com.dalraren.mldp.bean.UserSimpleInfoBean;

import java.io.Serializable;

public class PersonalLogBean implements Serializable{

	public String recordBaseType;
	public String recordContext;
	public String recordId;
	public String recordMark;
	public UserSimpleInfoBean recordSendUserSimpleInfo;
	public String recordSubType;
	
	public String reserveId1;
	public CreateTime createTime;

	public UserSimpleInfoBean recordUserSimpleInfo;
}
