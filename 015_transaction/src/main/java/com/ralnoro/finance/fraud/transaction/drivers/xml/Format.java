/*
 * Parses a format specification such as $CHAR10. or 8.2 into a character flag, a name, a width and
 * a decimal count, and orders specifications by those parsed parts. The constructor matches the
 * trimmed, upper-cased text against one pattern. getParmString turns the parts into a fixed-layout
 * key for compareTo. The raw text is kept for toString, equals and hashCode.
 */
package com.ralnoro.finance.fraud.transaction.drivers.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//TODO Make this work correctly with numeric/character.

public class Format implements Comparable<Format> {
    private static final String TYPE_PATTERN = "(\\$?)";
    private static final String NAME_PATTERN = "([A-Z_0-9]*?)";
    private static final String WIDTH_PATTERN = "(\\d*)";
    private static final String DOT_PATTERN = "\\.";
    private static final String DEC_PATTERN = "(\\d*)";
    /**
     * An optional $, then a lazily matched name, digits for the width, a required dot and digits
     * for the decimals. Because the name is lazy, trailing digits go to the width: BEST12. gives
     * name BEST and width 12, and S370FPD5. gives S370FPD and 5.
     */
    private static final String PATTERN_STRING = TYPE_PATTERN + NAME_PATTERN + WIDTH_PATTERN + DOT_PATTERN + DEC_PATTERN;
    private static final Pattern PATTERN = Pattern.compile(PATTERN_STRING);

    private final String spec;
    private final boolean character;
    private final String name;
    private final Integer width, decimals;
    private final boolean binary;

    /**
     * Pads on the right with spaces up to len; longer strings are returned whole.
     */
    static final String pad(String s, int len) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len)
            sb.append(' ');
        String result = sb.toString();
        return result;
    }

    /**
     * A number is left-padded with zeros, so 8 with len 4 gives 0008. Null gives len-1 spaces then
     * a dot, which sorts before any digit key.
     */
    static final String pad(Integer x, int len) {
        StringBuilder sb = new StringBuilder();
        if (x == null) {
            for (int i = 0; i < len; i++)
                sb.append(' ');
            sb.setCharAt(len - 1, '.');
        }
        else {
            sb.append(String.valueOf(x));
            while (sb.length() < len)
                sb.insert(0, '0');
        }
        String result = sb.toString();
        return result;
    }

    public Format(String spec) {
        this.spec = spec;
        if (spec == null)
            throw new RuntimeException("Format specification is null");
        if (spec.length() == 0)
            throw new RuntimeException("Format specification is empty");
        // Matching ignores case through toUpperCase, but spec keeps the text as passed, so f8. and
        // F8. parse alike yet are not equal.
        Matcher m = PATTERN.matcher(spec.trim().toUpperCase());
        if (!m.matches())
            throw new RuntimeException("Format specification [" + spec + "] syntax is invalid");
        character = m.group(1).equals("$");
        // An empty name, as in 8.2, defaults to F, giving width 8 and decimals 2; an empty width
        // or decimal part stays null.
        name = m.group(2).length() == 0 ? "F" : m.group(2);  // Default: F format
        width = m.group(3).length() == 0 ? null : new Integer(m.group(3));
        decimals = m.group(4).length() == 0 ? null : new Integer(m.group(4));
        // Binary is decided only by the name prefixes UTF8, S370 and IEEE.
        binary = name.startsWith("UTF8") || name.startsWith("S370") || name.startsWith("IEEE");
    }

    public String getName() {
        return name;
    }

    public boolean isCharacter() {
        return character;
    }

    public boolean isNumeric() {
        return !isCharacter();
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getDecimals() {
        return decimals;
    }

    public boolean isBinary() {
        return binary;
    }

    @Override
    public String toString() {
        return spec;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (binary ? 1231 : 1237);
        result = prime * result + (character ? 1231 : 1237);
        result = prime * result + ((decimals == null) ? 0 : decimals.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((spec == null) ? 0 : spec.hashCode());
        result = prime * result + ((width == null) ? 0 : width.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Format other = (Format) obj;
        if (binary != other.binary)
            return false;
        if (character != other.character)
            return false;
        if (decimals == null) {
            if (other.decimals != null)
                return false;
        }
        else if (!decimals.equals(other.decimals))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        if (spec == null) {
            if (other.spec != null)
                return false;
        }
        else if (!spec.equals(other.spec))
            return false;
        if (width == null) {
            if (other.width != null)
                return false;
        }
        else if (!width.equals(other.width))
            return false;
        return true;
    }

    @Override
    public int compareTo(Format other) {
        // Character formats, with key prefix 0, sort before numeric ones, with prefix 1; ties fall
        // to name, then width, then decimals.
        return this.getParmString().compareTo(other.getParmString());
    }

    private String getParmString() {
        StringBuilder sb = new StringBuilder();
        sb.append(isCharacter() ? "0" : "1");
        sb.append(pad(getName(), 32));
        sb.append(pad(getWidth(), 4));
        sb.append(pad(getDecimals(), 4));
        String result = sb.toString();
        return result;
    }

}
