package com.talvivan.common;

/**
 * Receives bytes read from a reader transport. The audio receiver hands on one whole packet a
 * call; other transports may split a packet across calls.
 */
public interface OnBytesAvailableListener {
	void onBytesAvailable(byte[] buf);
}
