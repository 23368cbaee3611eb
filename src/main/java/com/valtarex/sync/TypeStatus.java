/*
 * Public-field holder for a named status value with confirmation and system flags.
 */
package com.valtarex.sync;

public class TypeStatus
{
	
	public String Name;
	public String Value;
	public Boolean Confirmation;
	public Boolean IsSystem;
}
