/*
 * Callback that reports an integer size for a string key.
 */
package com.valtarex.adapters;

public interface OnHandleSizeListener {
	public void handleSize(String key, int size);	
}
