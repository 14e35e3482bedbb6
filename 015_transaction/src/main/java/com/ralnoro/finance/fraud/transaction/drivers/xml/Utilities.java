/*
 * String helpers for metadata text. ucFirst and lcFirst change only the first character and return
 * an empty string unchanged.
 */
package com.ralnoro.finance.fraud.transaction.drivers.xml;

import org.w3c.dom.Element;

public class Utilities {

    /** The element's text, trimmed. */
    public static String getElementText(Element element) {
        return element.getTextContent().trim();
    }

    /** The text in double quotes, or null unquoted. */
    public static String quote(String s) {
        // A null value becomes the unquoted text null rather than a null reference.
        return s == null ? "null" : '"' + s + '"';
    }

    public static String ucFirst(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String lcFirst(String s) {
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private Utilities() {}
}
