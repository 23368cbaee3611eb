/*
 * Public-field holder pairing a numeric id with its text value.
 */
package com.valtarex.sync;

public class UoM
{
	
	public Long Id;
	public String Value;
}
