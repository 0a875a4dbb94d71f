package com.fendavel.iriscomodulelib.smarthome.v2.utils;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Utils for unicode processing.
 *
 */
public class UnicodeUtils {
    /**
     * Decode special symbol in string.
     */
    public static String unescape(String value) {
        return StringEscapeUtils.unescapeJava(value);
    }
}
