package com.talvivan.common;

import android.util.Log;

/**
 * Reader I/O trace: writes the bytes exchanged with the reader to the Android log as hex.
 */
public class ReaderIo {
	private static final String TAG = "ReaderIo";

	public enum logType {
		RSP		// bytes received from the reader
	}

	/**
	 * Logs the first len bytes of buf as space separated hex, e.g. "RSP: BB 01 03 ...".
	 */
	public static void log_write(logType t, byte[] buf, int len) {
		StringBuilder sb = new StringBuilder(t.name()).append(':');
		for (int i = 0; i < len && i < buf.length; i++) {
			sb.append(String.format(" %02X", buf[i] & 0xFF));
		}
		Log.d(TAG, sb.toString());
	}
}
