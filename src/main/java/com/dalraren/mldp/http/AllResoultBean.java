/*
 * Gson target for the code and msg fields of a server reply.
 */
package com.dalraren.mldp.http;

public class AllResoultBean {
	public String code;
	public String msg;
}
