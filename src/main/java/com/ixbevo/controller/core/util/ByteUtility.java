/*
 * Converts raw bytes to a hex string for logs and ids, such as a pad's hardware id.
 */
package com.ixbevo.controller.core.util;

public class ByteUtility {

    /**
     * Each byte as two lower-case hex digits with no separator, e.g. {0x30, 0x0A} gives "300a".
     * null or an empty array gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes == null) {
            return sb.toString();
        }
        for (byte b : bytes) {
            // The mask gives an int from 0 to 255, so byte -1 becomes 255 and prints as ff.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
