package com.linecorp.pion.promotion.util;

public class Validator {
    /**
     * True when any of the values is null or an empty string.
     */
    public static boolean includeNullObjectOrEmptyString(Object... values) {
        for (Object value : values) {
            if (value == null || "".equals(value)) {
                return true;
            }
        }
        return false;
    }
}
