/*
 * Flat serializable carrier of four winner-name arrays and their four prize texts, passed between
 * activities.
 */
package com.dalraren.mldp.ui.activity;

import java.io.Serializable;

public class PariseBean implements Serializable {
	
	public String[] context1;
	public String[] context2;
	public String[] context3;
	public String[] context4;
	public String prize1;
	public String prize2;
	public String prize3;
	public String prize4;
}
