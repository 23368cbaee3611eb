/*
 * Callback that delivers a text message tagged with a reader index.
 */
package com.valtarex.adapters;

public interface OnZebraEventListener {
	public void handleMessage(int readerIndex, String msg);
}
