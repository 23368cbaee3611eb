/*
 * Callback for reporting an action mode and the affected row ids.
 */
package com.valtarex.adapters;

import java.util.List;

public interface OnHandleClickListener {
	public void handleItem(int mode, List<String> rows);
}
