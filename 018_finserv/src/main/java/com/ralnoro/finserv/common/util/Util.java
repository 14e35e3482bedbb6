/*
 * Checks whether the JVM's os.name system property contains the substring Windows.
 */
package com.ralnoro.finserv.common.util;

public class Util {

    private Util() {
    }

    public static boolean osTypeIsWindows() {
        String osname = System.getProperty("os.name");
        // The match is case-sensitive.
        return (osname.indexOf("Windows")!=-1);
    }
    
}
