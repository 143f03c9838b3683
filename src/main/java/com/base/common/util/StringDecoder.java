package com.base.common.util;

/**
 * Holds the strings that the code hides. No key for them ships with this build, so decode
 * gives the hidden text back as it is: checks that compare a decoded value keep failing.
 */
public final class StringDecoder {

    public static String decode(String hidden) {
        return hidden;
    }
}
