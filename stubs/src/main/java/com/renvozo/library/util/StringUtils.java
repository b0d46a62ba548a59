/*
 * Stand-in for the maker's base library (not available): replacement written from the callers.
 */
package com.renvozo.library.util;

public class StringUtils {

    /**
     * The trimmed text as an int, or 0 when it is not a number.
     */
    public static int string2Int(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
