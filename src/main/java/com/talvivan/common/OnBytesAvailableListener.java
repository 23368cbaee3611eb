package com.talvivan.common;

/**
 * Receives a complete frame of bytes from a reader transport (for example the audio receiver).
 */
public interface OnBytesAvailableListener {
	void onBytesAvailable(byte[] buf);
}
