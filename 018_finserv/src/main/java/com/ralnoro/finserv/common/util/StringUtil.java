package com.ralnoro.finserv.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.owasp.esapi.ESAPI;

/**
 * Utilities for performing common operations on Strings.
 * <p/>
 * All methods for this class are static methods.
 * 
 */

public final class StringUtil {
    /** Escape string to perform a "\" */
    public static final String ESCAPE = "\\";
    /** Escape character to perform a "\" */
    public static final char ESCAPE_CHAR = '\\';

    /**
     * Has no elements, so callers sharing this instance cannot change its contents.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /** HashMap of array of special characters */
    private static Map<Character, char[]> SPECIAL_CHARS = new HashMap<>();

    static {
        // Backslash is mapped as well, so an escaped backslash stays distinct from the
        // two-character forms produced for the control characters.
        SPECIAL_CHARS.put('\\', "\\\\".toCharArray());
        SPECIAL_CHARS.put('\b', "\\b".toCharArray());
        SPECIAL_CHARS.put('\n', "\\n".toCharArray());
        SPECIAL_CHARS.put('\t', "\\t".toCharArray());
        SPECIAL_CHARS.put('\f', "\\f".toCharArray());
        SPECIAL_CHARS.put('\r', "\\r".toCharArray());
    }

    /**
     * Private cons.: never creates objects
     */
    private StringUtil() {
    }

    /**
     * Returns true if both strings are equal, false otherwise.
     * 
     * @param s1 first string
     * @param s2 second string
     * @return true if the strings are equal, false otherwise
     */
    public static boolean equals(String s1, String s2) {
        // The identity check covers two nulls and the same instance. A null s1 with a non-null s2
        // gives false.
        return s1 == s2 || s1 != null && s1.equals(s2);
    }

    /**
     * Returns true if both strings are equal, ignoring the case, false otherwise.
     * 
     * @param s1 first string
     * @param s2 second string
     * @return true if the strings are equal, ignoring the case, false otherwise
     * @see String#equalsIgnoreCase(String)
     */
    public static boolean equalsIgnoreCase(String s1, String s2) {
        return s1 == s2 || s1 != null && s1.equalsIgnoreCase(s2);
    }

    /**
     * Returns true if the first string is null or an empty string of length 0.
     * 
     * @param s1 a string.
     * @return true if the the first string is null or a empty string of length 0.
     */
    public static boolean isEmpty(String s1) {
        return s1 == null || s1.length() == 0;
    }

    /**
     * Check if the subString 'sub' is in the String 'orig'. The check is case insensitive.
     *
     * @param orig Original string
     * @param sub  String that should be check if it is in orig
     * @return boolean
     */
    public static boolean isSubString(String orig, String sub) {
        // Case-insensitive search that compares character by character after
        // Character.toLowerCase. orig and sub must be non-null and sub non-empty, since subc[0] is
        // read for every character of orig. Example: ("Hello", "LL") gives true.
        boolean match = false;
        char[] origc = orig.toCharArray();
        char[] subc = sub.toCharArray();
        for (int i = 0; i < origc.length; i++) {
            if (Character.toLowerCase(origc[i]) == Character.toLowerCase(subc[0])) {
                for (int j = 0; j < subc.length; j++) {
                    // A match that would run past the end of orig counts as a mismatch.
                    if (i + j < origc.length
                            && Character.toLowerCase(origc[i + j])
                            == Character.toLowerCase(subc[j])) {
                        match = true;
                    } else {
                        match = false;
                        j = subc.length;  // for loop check only prior to increment
                    }
                }
                if (match) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes all spaces from a string.
     * 
     * @param source String to include without spaces.
     * @return String without spaces, or null source argument was null
     */
    public static String removeBlanks(String source) {
        if (source == null) {
            return null;
        } else {
            // Only the space character is removed; tabs and line breaks stay.
            char[] src = source.toCharArray();
            StringBuffer dest = new StringBuffer(src.length);

            for (int i = 0; i < src.length; i++) {
                if (src[i] != ' ') {
                    dest.append(src[i]);
                }
            }
            return dest.toString();
        }
    }

    /**
     * Inserts a new line within a String at a specific column. This function replaces the last
     * found white space position in the string with a \n.
     * 
     * @param source  a <code>String</code> of the String that should be split in smaller lines
     * @param width   an <code>int</code> indicating the column to wrap on.
     * @return <code>String</code> The String with new <code>'\n'</code>. If the source String is
     *         null, return also null.
     */
    public static String wrap(String source, int width) {
        if (source == null) {
            return null;
        }
        // Each character is copied one-to-one, so indexes in dest equal those in src and setCharAt
        // can overwrite the last whitespace seen. When the running line length reaches width, that
        // whitespace becomes a newline and counting restarts from it. Example: "aa bb cc" with
        // width 4 gives "aa", "bb" and "cc" on separate lines.
        char[] src = source.toCharArray();
        // The capacity is only a hint. The result is never longer than source, because characters
        // are only replaced, not inserted.
        StringBuffer dest = new StringBuffer(src.length + src.length / width);

        int lineLength = 0;
        int lastSeparator = -1;
        for (int i = 0; i < src.length; i++) {
            dest.append(src[i]);
            if (src[i] == ' ' || src[i] == '\t' || src[i] == '\n' || src[i] == '\r') {
                lastSeparator = i;
            }
            if (lineLength >= width && lastSeparator >= 0) {
                dest.setCharAt(lastSeparator, '\n');
                // Characters after the replaced separator already belong to the new line, so they
                // are counted into it.
                lineLength = i - lastSeparator;
            }
            lineLength++;
        }
        return dest.toString();
    }

    /**
     * Splits a string into an array of substrings, using a specified character as the delimiter,
     * trimming each substring as well. As an additional measure, if there are no elements upon
     * splitting the string, a new zero-length string array is returned.
     * 
     * @param inString Input string to split and trim.
     * @param delim     Delimiter character as which the string should be broken up into substrings.
     * @return Array of delimited substrings, with whitespace trimmed.
     */
    public static String[] splitAndTrim(String inString, char delim) {
        // Trimming happens before the empty check. Blank input therefore gives an empty array,
        // while "," still gives two empty strings.
        String[] fields = split(inString, delim);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        if (fields.length == 1 && fields[0].length() == 0) {
            fields = new String[0];
        }
        return fields;
    }

    /**
     * Splits a string into an array of substrings using a delimiter and uses an additional character
     * to escape delimiters inside single substrings.
     * If there are no elements upon splitting the string, a new zero-length string array is
     * returned.
     *
     * @param inString Input string to split and trim.
     * @param delim    Delimiter character as which the string should be broken up into substrings.
     * @param escape    Escape character which should be use to escape delimiters inside single
     *                  substrings.
     * @return Array of delimited substrings, with whitespace trimmed.
     */
    public static String[] splitAndTrim(String inString, char delim, char escape) {
        // split has already removed the escape characters, so whitespace escaped at a field's edge
        // is trimmed too. The same blank-to-empty rule applies as in the single-delimiter form.
        String[] fields = split(inString, delim, escape);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        if (fields.length == 1 && fields[0].length() == 0) {
            fields = new String[0];
        }
        return fields;
    }

    /**
     * Splits a string into an array of substrings, using a specified character as the delimiter.
     * 
     * @param in Input string to split.
     * @param delim    Delimiter character as which the string should be broken up into substrings.
     * @return Array of delimited substrings.
     */
    public static String[] split(String in, char delim) {
        // Null gives no fields, but an empty or blank string gives one empty field.
        if (in == null) {
            return new String[0];
        }

        // Outer whitespace is removed before counting, so delimiters are searched in the trimmed
        // text only. The fields themselves are not trimmed here.
        String inString = in.trim();

        // copy the string, looking for delimiters to set up substrings
        int fieldCount = 1;
        // The first pass counts delimiters so the array is sized exactly: n delimiters give n+1
        // fields, empty ones included. Example: "a,,b," gives "a", "", "b", "".
        int newIndex = -1;
        // note: indexOf searches inclusive of the specified index (3rd argument)
        while ((newIndex = inString.indexOf(delim, newIndex + 1)) >= 0) {
            fieldCount++;
        }

        // now generate appropriate-sized array (un-trimmed)
        String[] values = new String[fieldCount];
        // separate out substrings
        fieldCount = 0;
        int oldIndex = 0;
        for (oldIndex = 0; (newIndex = inString.indexOf(delim, oldIndex)) >= 0; oldIndex = newIndex + 1) {
            // note: substring method does not return last arg'd index
            if (newIndex > oldIndex) {
                values[fieldCount++] = inString.substring(oldIndex, newIndex);
            } else {
                values[fieldCount++] = "";
            }
        }

        // Whatever follows the last delimiter is the final field. It is empty when the text ends
        // with the delimiter.
        if (inString.length() > oldIndex) {
            values[fieldCount] = inString.substring(oldIndex);
        } else {
            values[fieldCount] = "";
        }

        return values;
    }

    /**
     * Splits a string into an array of substrings using a delimiter.
     *
     * If any character following a escape character is equal to delimiter no delimitation will
     * take place after this character. If a character following the escaped character is not equal
     * to esacpe or delimiter, the character will just be inserted into the current token.
     *
     * @param in {@link String} object to be splitted.
     * @param delim Delimiter character used for sp.
     * @param escape Escape chracter to mask delim characters which should not result in a
     *               delimitation.
     * @return an array of delimited String objects.
     */
    public static String[] split(String in, char delim, char escape) {
        // Null and empty input give no fields; a blank string trims to one empty field.
        if (!isEmpty(in)) {
            String inString = in.trim();

            // get the real length of the string (controlling escape characters)
            int fieldCount = 1;
            // Skipping the character after an escape keeps escaped delimiters out of the count.
            // This loop must step exactly like the copy loop below, so that values has the right
            // size.
            for (int idx = 0; idx < inString.length(); idx++) {
                if (inString.charAt(idx) == escape) {
                    // skip the escaped character
                    idx++;
                } else if (inString.charAt(idx) == delim) {
                    fieldCount++;
                }
            }

            // now generate appropriate-sized array (un-trimmed)
            String[] values = new String[fieldCount];
            StringBuffer tmpstr = new StringBuffer();
            fieldCount = 0;
            for (int idx = 0; idx < inString.length(); idx++) {
                // The escape itself is dropped and the next character is kept literally, whatever
                // it is. An escape as the last character adds nothing. Example with ',' and '\':
                // a\,b,c gives "a,b" and "c".
                if (inString.charAt(idx) == escape) {
                    idx++;
                    if (idx < inString.length()) {
                        tmpstr.append(inString.charAt(idx));
                    }
                } else if (inString.charAt(idx) == delim) {
                    values[fieldCount++] = tmpstr.toString();
                    tmpstr.setLength(0);
                } else {
                    tmpstr.append(inString.charAt(idx));
                }
            }
            values[fieldCount] = tmpstr.toString();

            return values;
        } else {
            return new String[0];
        }
    }

    /**
     * Parse a String into parts in the same way that a shell would parse a command line.
     *
     * @param str The String to be parsed
     * @return An array of individual parts
     */
    public static String[] parse(String str) {
        // Spaces outside quotes separate tokens, and runs of spaces collapse. Single and double
        // quotes are interchangeable, so either one closes a quote opened by the other. Quoted
        // text stays in one token together with its spaces. An empty quoted pair adds no token. An
        // unclosed quote keeps collecting to the end of the input. Tokens closed by a quote keep
        // their edge spaces; the others are trimmed.
        ArrayList tokens = new ArrayList();

        char[] chars = str.toCharArray();
        boolean haveQuote = false;
        StringBuffer lastToken = null;
        for (int i = 0; i < chars.length; i++) {
            // An escape before either quote kind adds a double quote to the token and drops the
            // escape. That quote neither opens nor closes quoting.
            if ((chars[i] == ESCAPE_CHAR) && (i + 1 < chars.length)
                    && (isQuote(chars[i + 1]))) {
                //We have a quote preceded by an escape char - This escape char will be
                // remove.
                if (lastToken == null) {
                    lastToken = new StringBuffer();
                }
                lastToken.append('"');
                i++;
            } else if (isQuote(chars[i])) {
                if (haveQuote) {
                    if (lastToken != null && lastToken.length() > 0) {
                        tokens.add(lastToken.toString());
                    }
                    haveQuote = false;
                    lastToken = null;
                } else {
                    haveQuote = true;
                }
            } else if (chars[i] == ' ') {
                if (!haveQuote) {
                    if (lastToken != null && lastToken.length() > 0) {
                        tokens.add(lastToken.toString().trim());
                        lastToken = null;
                    }
                } else {
                    if (lastToken == null) {
                        lastToken = new StringBuffer();
                    }
                    lastToken.append(chars[i]);
                }
            } else {
                if (lastToken == null) {
                    lastToken = new StringBuffer();
                }
                lastToken.append(chars[i]);
            }
        }
        if (lastToken != null && lastToken.length() > 0) {
            tokens.add(lastToken.toString().trim());
        }
        return (String[]) (String[]) tokens.toArray(new String[0]);
    }

    private static boolean isQuote(char ch) {
        return (ch == '\'') || (ch == '"');
    }


    /**
     * Method escape. This private function do the real escape work. It is used by
     * escape(String inString).
     *
     * @param inString           is the source String that should be escaped
     * @param escapeChars are the special chars
     * @return a String for the escaped candidate.
     */
    private static String escape(String inString, Map<Character, char[]> escapeChars) {
        // Output is built lazily. start stays 0 until the first mapped character, so start == 0 at
        // the end means the input is returned as the same instance. Unmapped runs between matches
        // are copied in blocks. Example: a, tab, b becomes a, backslash, t, b.
        if (inString == null) {
            return null;
        }
        // initialize first
        int stringLen = inString.length();
        char[] arrayBuffer = inString.toCharArray();
        StringBuilder outString = null;
        // process inString
        int start = 0;
        for (int idx = 0; idx < stringLen; idx++) {
            // Check if we replace the char
            char[] escapedChars = escapeChars.get(arrayBuffer[idx]);
            if (escapedChars != null) {
                if (start == 0) {
                    /*
                     * lazy ininitialize : create the ouput string only if we really need to do this
                     */
                    outString = new StringBuilder(stringLen + escapedChars.length);
                }
                if (start < idx) {
                    // Since we have seen something which we don't have to handle
                    // we copy it
                    // as an junk into the result string
                    outString.append(arrayBuffer, start, idx - start);
                }
                // now we can append the new create string to the
                // result string from replaceTokens.
                start = idx + 1; // the next unprocessed character
                outString.append(escapedChars);
            }
        }

        if (start == 0) {
            return inString;  // nothing had to be escaped
        }

        // Copy the unmapped tail after the last replacement.
        if (start < stringLen) {
            outString.append(arrayBuffer, start, stringLen - start);
        }

        return outString.toString();
    }



    /**
     * Converts special characters (backslash, backspace, newline, tab, form feed, carriage return)
     * in a string to their escaped representation.
     * <p/>
     * 
     * @param inString string from which to escape special characters
     * @return <code>String</code> with escaped special characters
     */
    public static String escape(String inString) {
    
        // Uses the fixed table built in the static block; null stays null.
        return escape(inString, SPECIAL_CHARS);
    }

    /**
     * Escapes each character in <code>list</code> that exists in <code>s</code> by prepending
     * the escape character, which is backslash ('\').
     * 
     * @see StringUtil#escape(String, String, String)
     * @param s     A String of characters that need to be escaped.
     * @param list  a String of characters needing escape.
     * @return  a String of escaped characters
     */
    public static String escape(String s, String list) {
        return escape(s, list, ESCAPE);
    }

    /**
     * Utility function to prepend escape strings to each character in a string that has special
     * meaning.
     * 
     * @param s     the string of chars to be escaped
     * @param list  list of chars to be escaped
     * @param escapeSeq  the string to use for the escape string
     * 
     * @return An escaped string
     */
    public static String escape(String s, String list, String escapeSeq) {

        // Each character of s that appears in list is preceded by escapeSeq, and no character is
        // ever removed. Characters of escapeSeq are not escaped themselves unless they are in
        // list. Example: ("a%b", "%") gives a\%b. A null list returns s unchanged.
        if (s == null) {
            return (null);
        }
        if (list == null) {
            return (s);
        }
        int n = s.length();
        StringBuffer buf = new StringBuffer(n);
        for (int idx = 0; idx < n; idx++) {
            char c = s.charAt(idx);
            if (list.indexOf(c) != -1) {
                buf.append(escapeSeq);
            }
            buf.append(c);
        }
        return (buf.toString());

    }

    /**
     * Replace all occurrences of characters in an argument string with escaped counterparts,
     * specifically designed to prevent script injection.
     * <p/>
     * This is a convenience method for calling the identical method on the default/selected ESAPI Encoder.
     *
     * @param inString the String to be escaped.
     * @return a String for the escaped candidate.
     * @see org.owasp.esapi.Encoder#encodeForJavaScript(String)
     */
    public static String escapeForScript(String inString) {
        // Delegates to whichever Encoder ESAPI is configured to provide. Handling of null input is
        // left to that encoder.
        return ESAPI.encoder().encodeForJavaScript(inString);
    }

    /**
     * Replace all occurrences of characters in an argument string with escaped counterparts,
     * specifically designed to prevent script injection into XML pages.
     * <p/>
     * This is a convenience method for calling the identical method on the default/selected ESAPI Encoder.
     *
     * @param inString the String to be escaped.
     * @return a String for the escaped candidate.
     * @see org.owasp.esapi.Encoder#encodeForXML(String)
     */
    public static String escapeForXML(String inString) {
        return ESAPI.encoder().encodeForXML(inString);
    }

    /**
     * The method will substitute the first occurrence of the source substring in the current string
     * with the destination substring.
     *
     * @param inString String to do replacements on
     * @param from           String to find and replace
     * @param to             String to replace with
     * @return an new String object with the first occurrence of from String replaced by to string.
     */
    public static String substitute(String inString, String from, String to) {
        // A null from or to counts as empty. An empty from returns inString unchanged, and a null
        // to deletes the first match. Only the first occurrence changes. Example: ("abcabc", "b",
        // "XY") gives aXYcabc. inString must be non-null.
        String s1 = (from == null) ? "" : from;
        String s2 = (to == null) ? "" : to;
        int stringLen = inString.length();
        StringBuffer outString = new StringBuffer(stringLen);
        int start = inString.indexOf(s1);
        int end = start == -1 ? start : start + s1.length();
        if (isEmpty(s1) || start == -1) {
            return inString;
        }
        for (int i = 0; i < stringLen; i++) {
            if (i == start) {
                outString.append(s2);
            } else if (i <= start || i >= end) {
                outString.append(inString.charAt(i));
            }
        }
        return outString.toString();
    }

    /**
     * Replicate a string X time
     * 
     * @param string is the source String that should be replicated
     * @param numTimes number of times the string is repeated
     * @return the replicated String.
     */
    public static String replicate(String string, int numTimes) {
        // A zero or negative numTimes gives an empty string.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < numTimes; i++) {
            buf.append(string);
        }
        return buf.toString();
    }

    /**
     * Convert a String array to lowercase.
     * 
     * @param strings the source String array
     * @return the String array that has been converted to lowercase
     */
    public static String[] toLowerCase(String[] strings) {
        // Returns a new array and leaves the input unchanged. Case mapping uses the default
        // locale, and null elements are not allowed.
        String[] newStrings = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            newStrings[i] = strings[i].toLowerCase();
        }
        return newStrings;
    }

    /**
     * Convert a String array to uppercase.
     * 
     * @param strings the source String array
     * @return the String array that has been converted to uppercase
     */
    public static String[] toUpperCase(String[] strings) {
        String[] newStrings = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            newStrings[i] = strings[i].toUpperCase();
        }
        return newStrings;
    }

    /**
     * Quote the string passed in with '"'.
     * 
     * @param str is the source String that needed to be quoted.
     * @return the quoted String
     */
    public static String quote(String str) {
        // Quotes already inside str are kept as they are, not escaped.
        StringBuffer sb = new StringBuffer(str.length() + "\"\"".length());
        sb.append('"').append(str).append('"');
        return sb.toString();
    }

    /**
     * Compute a check-sum value for a string. The original string is run through a java.io filter
     * that computes a CRC32 checksum for it.
     * 
     * @param value The string.
     * @return The 32-bit CRC for value.
     */
    public static long getChecksum(String value) {
        // set up a simple checksum for the string
        CRC32 crc = new CRC32();
        CheckedInputStream stream;
        // getBytes uses the platform default charset, so non-ASCII text can give different
        // checksums on differently configured JVMs.
        byte[] bytes = value.getBytes();
        stream = new CheckedInputStream(new ByteArrayInputStream(bytes), crc);

        int data = -1;
        // Reading every byte through the CheckedInputStream is what feeds the CRC. An IOException
        // stops the loop early and returns the CRC of the bytes read so far.
        do {
            try {
                data = stream.read();
            } catch (IOException ioe) {
                break;
            }
        } while (data != -1);
        return crc.getValue();
    }

    /**
     * Returns a formatted string from a <code>Collection</code>
     * 
     * @param c the collection to format
     * @return a formatted string with all the <code>Collection</code> elements concatenated
     *         together, separated by ", ".
     */
    public static String formatCollection(Collection c) {
        // Each element is followed by ", " and the last separator is cut at its comma. [a, b]
        // gives "a, b", and an empty collection gives "". lastIndexOf finds the separator's comma
        // even when an element contains commas, because the separator is written last.
        StringBuffer buf = new StringBuffer();
        Iterator iterator = c.iterator();
        int count = 0;
        while (iterator.hasNext()) {
            buf.append(iterator.next().toString());
            buf.append(", ");
            count++;
        } // end while loop

        String value = buf.toString();
        if (count > 0) {
            value = value.substring(0, value.lastIndexOf(','));
        }
        return value;
    }

    /**
     * Transform a Throwable into a String. The string is create through
     * <code>printStackTrace()</code>.
     *
     * @param throwable Throwable to format.
     * @return String representation of the Throwable.
     */
    public static String formatThrowable(Throwable throwable) {
        // Closing a StringWriter does not discard its text, so toString still returns the full
        // trace.
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        try {
            writer.close();
        } catch (IOException ex) {
            Logger.global.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return writer.toString();
    }

    /**
     * Returns the simple class-name based on the given full name.
     * 
     * @param cls Class object for the class.
     * @return name without qualifying package name, or an empty string ("") if the class is null
     *         or the package is unnamed.
     */
    public static String getClassName(Class cls) {
        try {
            // Strips the package name plus its dot, so com.x.Foo gives Foo and a nested class
            // keeps its $ suffix. A null class or a null package lands in the catch and gives an
            // empty string.
            return cls.getName().substring(cls.getPackage().getName().length() + 1);
        } catch (NullPointerException npe) {
            return "";
        }
    }

    /**
     * Finds a specified token in a string using the specified delimeter. If you specify a negative
     * token value, the token to scan for is calculated relative to the end of the string; -1 is the
     * last token.
     *
     * @param location The 1-based location of the value in the symbol name. Negative values are
     *                 calculated relative to the end of the string.
     * @param str      The string to search.
     * @param dim      The delimeter to use in the search.
     * @return The value of the token to scan for.
     */
    public static String scan(String str, int location, String dim) {
        // Null is returned for location 0, for empty input, and for a position beyond the token
        // count.
        String rStr = null; //for storing the return String

        //check location for zero
        if (location == 0) {
            return rStr;
        } else if (str == null || str.length() == 0) {
            return rStr;
        }

        // StringTokenizer treats dim as a set of single delimiter characters and skips empty
        // tokens, so a run of delimiters counts as one.
        StringTokenizer st = new StringTokenizer(str, dim);
        int count = st.countTokens();
        int loc = 0;
        //check for negative value 
        if (location < 0) {
            if (-1 * location > count) {
                return rStr;
            }
            // Maps negative positions from the end. With 4 tokens, -1 gives 4 and -4 gives 1; -5
            // was rejected above.
            loc = count + location + 1;
        } else {
            loc = location;
        }

        if (loc > count) {
            return rStr;
        } else {
            //loop through tokens until the loc is found
            for (int ii = 1; ii <= loc; ii++) {
                rStr = st.nextToken();
            }
        }

        return rStr;
    }

    /**
     * Finds a specified token in a string using a space as the delimeter. If you specify a negative
     * token value, the token to scan for is calculated relative to the end of the string; -1 is the
     * last token.
     *
     * @param str The string to search.
     * @param loc The 1-based location of the value in the symbol name. Negative values are
     *            calculated relative to the end of the string.
     * @return The value of the token to scan for.
     */
    public static String scan(String str, int loc) {
        return scan(str, loc, " ");
    }

    /**
     * Creates a string array by splitting the input string by the specified delimeter.
     * 
     * @param str The string to split.
     * @param dim The delimeter value to use.
     * @return  a String array containing the split string.
     */
    public static String[] split(String str, String dim) {

        //check input string for null
        if (str == null || str.length() == 0) {
            return new String[0];
        }

        // Unlike split(String, char), empty fields are dropped and fields are not trimmed: "a,,b"
        // with "," gives a and b.
        StringTokenizer st = new StringTokenizer(str, dim);
        int count = st.countTokens();
        String[] strArray = new String[count];

        //loop thru the tokens, storing in the return string array one at a time
        for (int ii = 0; ii < count; ii++) {
            strArray[ii] = st.nextToken();
        }
        return strArray;
    }

    /**
     * Combines each of the values in the string array into one string value using the specified
     * delimeter.
     * 
     * @param strArray The string array to concatenate.
     * @param dim The delimeter value to use.
     * @return  a concatenated string from the given String array.
     */
    public static String concatenate(String[] strArray, String dim) {
        //check input for null
        if (strArray == null || strArray.length == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();

        // loop thru the string array and concatenate to one string value
        for (int ii = 0; ii < strArray.length; ii++) {
            // A null element is appended as the text null.
            if (ii != 0) {
                sb.append(dim);
            }
            sb.append(strArray[ii]);
        }
        return sb.toString();
    }

    /**
     * Checks the given string if null or empty or string with only space(s).
     *

     * @param str the text to check
     * @return  <code>true</code> if the string is null, empty or string with only space(s);
     *          <code>false</code> otherwise
     */
    public static boolean isEmptyIgnoreSpace(String str) {
        // trim removes every character up to and including space, so tabs and line breaks also
        // count as blank.
        return str == null || str.length() == 0 || str.trim().length() == 0;
    }

    /**
     * Compares two strings ignoring leading and trailing whitespace. Returns false if either
     * string is null.
     */
    public static boolean equalsIgnoreTrailingSpaces(String s1, String s2) {
        // Null is never equal here, not even to another null. This check must stay before the
        // identity test to keep that rule.
        if ((s1 == null) || (s2 == null)) {
            return false;
        }
        if (s1 == s2) {
            return true;
        }
        return s1.trim().equals(s2.trim());
    }

    /**
     * Encodes a string appropriately for use as the target string in a call to the SQL LIKE operator.
     * The LIKE operator accepts two wildcard characters: % and _. % means match 0 or more arbitrary
     * characters. _ means match any one character. <code>encodeSqlLikeOperatorTarget</code> escapes
     * any instances of '\', '%' or '_' in the input string with backslash ('\'), so that they are
     * taken as literals, rather than wildcards.
     * 
     * @param s1 the string to manipulate
     * @return  a properly escaped string for LIKE
     */
    public static String encodeSqlLikeOperatorTarget(String s1) {
        // Backslashes are doubled first; doing it later would also double the backslashes just
        // added for % and _. The regex and the replacement each need their own escaping, so four
        // backslashes in the source stand for one literal backslash. Example: 50%_\ becomes
        // 50\%\_\\. Null input is not allowed.
        return s1.replaceAll("\\\\", "\\\\\\\\").replaceAll("%", "\\\\%").replaceAll("_", "\\\\_");
    }

    /**
     * Converts the string to lower camel case. The string is split into words and the first letter
     * of each word is capitalized resulting in the camel case string. The words are separated by
     * the specified delimiter character.
     *
     * @param str the string
     * @param delim the delimiter character
     * @return the string converted to camel case and where the words are delimited 
     * by the specified delimiter.
     */
    public static String camelCase(String str, char delim) {
        // Words are lowercased, and every word after the first starts upper case. Leading,
        // trailing and repeated delimiters are dropped. Example with '_': HELLO__big_world gives
        // helloBigWorld, and _foo gives foo. Without any delimiter the whole string is simply
        // lowercased.
        if (str == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        char[] chars = str.toCharArray();
        int numChars = chars.length;
        int i = -1;
        while (i < numChars) {
            char c;
            // accumulate the characters up until the delim character
            while (++i < numChars && (c = chars[i]) != delim) {
                builder.append(Character.toLowerCase(c));
            }
            // scan forward past repeating the delimiter characters
            while (++i < numChars && chars[i] == delim) {
                // noop
            }
            // The first letter of a word is upper-cased only when something has already been
            // written, so the leading word stays lower case.
            if (i < numChars) {
                builder.append(builder.length() > 0
                        ? Character.toUpperCase(chars[i])
                        : Character.toLowerCase(chars[i]));
            }
        }
        return builder.toString();
    }
}
