package com.miui.contentextension.utils;

public class StringUtils {
    /**
     * Drops whitespace at both ends, including the kinds trim() keeps (e.g. U+3000); null stays
     * null.
     */
    public static String strip(String str) {
        if (str == null) {
            return null;
        }
        int start = 0;
        int end = str.length();
        while (start < end && Character.isWhitespace(str.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(str.charAt(end - 1))) {
            end--;
        }
        return str.substring(start, end);
    }
}
