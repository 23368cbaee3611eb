package com.talvivan.rcp;

/**
 * Error in an RCP packet or a failure reported by the reader. The code tells which: 3 invalid
 * packet format, 4 CRC mismatch, 5 not a response, 6 not a notification, 7 unexpected response,
 * positive values from a failure packet, negative values for special cases.
 */
public class RcpException extends Exception {
	private static final long serialVersionUID = 1L;
	private final byte mCode;

	public RcpException(String message, byte code) {
		super(message);
		mCode = code;
	}

	public byte getCode() {
		return mCode;
	}
}
