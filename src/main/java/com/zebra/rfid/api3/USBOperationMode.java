/*
 * Pairs a USB operation mode with a flag that allows an LLRP connection override. Both are plain
 * fields that the constructors and setters set as given.
 */
package com.zebra.rfid.api3;

public class USBOperationMode {
	private USB_OPERATION_MODE mode;
	private boolean allowLLRPConnectionOverride;
	
	public USBOperationMode()
	{
		mode = USB_OPERATION_MODE.ACTIVE_SYNC;
		allowLLRPConnectionOverride = false;
	}
	
	/**
	 * Stores both values as passed, a null mode included, with no check.
	 */
	public USBOperationMode(USB_OPERATION_MODE mode, boolean allowLLRPConnectionOverride)
	{
		this.mode = mode;
		this.allowLLRPConnectionOverride = allowLLRPConnectionOverride;
	}
	
	public USB_OPERATION_MODE getMode() {
		return mode;
	}
	public void setMode(USB_OPERATION_MODE mode) {
		this.mode = mode;
	}
	public boolean getAllowLLRPConnectionOverride() {
		return allowLLRPConnectionOverride;
	}
	public void setAllowLLRPConnectionOverride(boolean allowLLRPConnectionOverride) {
		this.allowLLRPConnectionOverride = allowLLRPConnectionOverride;
	}
}
