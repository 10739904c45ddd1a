/*
 * Turns a string into the lower-case hex MD5 of its UTF-8 bytes, returning "" rather than
 * throwing.
 */
package com.kuaishou.dfp.util;

import java.security.MessageDigest;

public class HashUtil {

    /**
     * MD5 of the value as lower-case hex; "" for null or empty input.
     */
    public static String hash(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"))) {
                // %02x pads to two digits and prints negative bytes as their unsigned value, so a
                // success is always 32 characters, e.g. byte 0x0a gives "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.error(e);
            return "";
        }
    }
}
