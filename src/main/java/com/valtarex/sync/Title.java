/*
 * Public-field holder for a title: id, text value and two flags.
 */
package com.valtarex.sync;

public class Title
{
	
	public String Id;
	public String Value;
	public Boolean IsManager;
	public Boolean IsSystemSetting;
}
