/*
 * Holds the UTF-8 charset and the space byte, which is checked when the class loads if assertions
 * are enabled.
 */
package com.ralnoro.finance.fraud.transaction.util;

import java.nio.charset.Charset;

/**
 * UTF-8 charset and byte constants
 * 
 *
 */
public class Utf8 {

    public static final Charset charset 
                               = Charset.forName("UTF-8");
    public static final byte space = 32;

    static {
        assert " ".getBytes(charset)[0] == space;
    }
}
