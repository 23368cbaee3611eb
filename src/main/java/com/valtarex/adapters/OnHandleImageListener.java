/*
 * Callback through which an AssetImage is passed to the implementer.
 */
package com.valtarex.adapters;

import com.valtarex.sync.AssetImage;

public interface OnHandleImageListener {
	public void handleImage(AssetImage img);	
}
