/*
 * Stand-in for the TSL SDK's HexEncoding utility (not served): bytes to and from hex text.
 */
package com.uk.tsl.utils;

public final class HexEncoding {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexEncoding() {
    }

    /** The bytes as upper-case hex, two digits a byte. */
    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /** The bytes of hex text with an even number of digits. */
    public static byte[] stringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
