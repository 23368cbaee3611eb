package com.talvivan.rcp;

/**
 * Helpers for RCP packets:
 * Preamble(0xBB) | Type | Code | PL (2 bytes, big-endian) | Payload | EndMark(0x7E) | CRC16 (2 bytes, big-endian).
 *
 * The CRC covers Type through EndMark (indexes 1 .. PL + 5); the constant preamble is left out.
 * The packet code does not fix the CRC-16 variant, so the common CCITT one is used:
 * polynomial 0x1021, initial value 0xFFFF, bits not reflected, no final XOR.
 */
public class RcpLib {
	private static final int PAYLOAD_INDEX = RcpPacket.PAYLOAD_INDEX;

	private RcpLib() {
	}

	// Feeds one byte into a CRC-16 CCITT register.
	private static int crc16Update(int crc, int b) {
		crc ^= (b & 0xFF) << 8;
		for (int i = 0; i < 8; i++) {
			if ((crc & 0x8000) != 0)
				crc = (crc << 1) ^ 0x1021;
			else
				crc <<= 1;
		}
		return crc & 0xFFFF;
	}

	/**
	 * CRC of the packet as it stands, over Type through EndMark. payload_len must be set.
	 */
	public static int calculateCRC(RcpPacket p) {
		int crc = 0xFFFF;
		int end = p.payload_len + PAYLOAD_INDEX;	// index of the end mark
		for (int i = 1; i <= end; i++)
			crc = crc16Update(crc, p.packet[i]);
		return crc;
	}

	/**
	 * Checks the CRC of a received frame (one byte value per element, sign-extended or not).
	 * False when the frame is shorter than its length field says.
	 */
	public static boolean Chk_CRC(int[] frame) {
		if (frame == null || frame.length < PAYLOAD_INDEX + 3)
			return false;
		int len = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
		int end = len + PAYLOAD_INDEX;	// index of the end mark
		if (frame.length < end + 3)
			return false;
		int crc = 0xFFFF;
		for (int i = 1; i <= end; i++)
			crc = crc16Update(crc, frame[i]);
		int rx = ((frame[end + 1] & 0xFF) << 8) | (frame[end + 2] & 0xFF);
		return crc == rx;
	}

	/**
	 * Reads len bytes of b from off as a big-endian unsigned number.
	 */
	public static int convertByteArrayToInt(byte[] b, int off, int len) {
		int v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | (b[off + i] & 0xFF);
		return v;
	}

	/**
	 * Writes the low len bytes of v into b from off, most significant first.
	 */
	public static void convertIntToByteArray(int v, byte[] b, int off, int len) {
		for (int i = len - 1; i >= 0; i--) {
			b[off + i] = (byte) v;
			v >>>= 8;
		}
	}

	/** Byte value read as unsigned, 0..255. */
	public static int covertUShorttoInt(byte b) {
		return b & 0xFF;
	}

	/** Byte value read as unsigned, 0..255. */
	public static int covertUbytetoInt(byte b) {
		return b & 0xFF;
	}
}
