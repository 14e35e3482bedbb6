/*
 * Builds Java class, field and accessor names from field names by dropping characters that cannot
 * appear in Java identifiers and adjusting case through Utilities. Null or blank input throws a
 * RuntimeException in both name builders.
 */
package com.ralnoro.finance.fraud.transaction.drivers.xml;

/**
 * Utility class for building Java names for fields.
 * <p>
 * Note that nothing about XML is in this class.
 */
public class JavaName {

    public static String toClassName(String input) {
        if (input == null)
            throw new RuntimeException("Field name is null");
        if (input.trim().equals(""))
            throw new RuntimeException("Field name is empty");

        StringBuffer sb = new StringBuffer();
        int n = input.length();
        for (int index = 0; index < n; index++) {
            char ch = input.charAt(index);
            if (Character.isJavaIdentifierPart(ch))
                sb.append(ch);
        }

        // A result that is empty or starts with a digit gets a leading underscore so that it is a
        // legal identifier start, e.g. 9AB becomes _9AB before ucFirst.
        if (sb.length() == 0 || !Character.isJavaIdentifierStart(sb.charAt(0)))
            sb.insert(0, '_');

        String output = sb.toString();
        output = Utilities.ucFirst(output);
        return output;
    }

    public static String toFieldName(String input) {
        if (input == null)
            throw new RuntimeException("Field name is null");
        if (input.trim().equals(""))
            throw new RuntimeException("Field name is empty");

        // Strip out all but Java identifier parts from input.
        // Then join the tokens after the leading segment prefix into one name.
        String[] tokens = toJavaIdentifierParts(input).split("_");
        // The split must yield at least two tokens, so a name with no underscore, such as AMOUNT,
        // throws.
        if (tokens.length < 2)
            throw new RuntimeException("Too few name tokens in [" + input + "]");
        char firstCharOfFirstToken = tokens[1].charAt(0);
        boolean firstTokenValid = Character.isJavaIdentifierStart(firstCharOfFirstToken);

        // When the second token starts with a valid identifier character, the first token is
        // dropped: TRAN_AMOUNT_USD keeps AMOUNT and USD. When it starts with a digit, as in
        // AB_12X_Y, all three tokens are kept.
        int startIndex = firstTokenValid ? 1 : 0;
        StringBuffer sb = new StringBuffer();
        for (int index = startIndex; index < tokens.length; index++) {
            sb.append(Utilities.ucFirst(tokens[index]));
        }
        String output = sb.toString();
        output = Utilities.lcFirst(output);

        return output;
    }

    public static final String toJavaIdentifierParts(String input) {
        if (input == null)
            return null;
        StringBuffer sb = new StringBuffer();
        int n = input.length();
        for (int i = 0; i < n; i++) {
            char ch = input.charAt(i);
            if (Character.isJavaIdentifierPart(ch))
                sb.append(ch);
        }
        String output = sb.toString();
        return output;
    }

    public static final String getGetterMethodName(String fieldName) {
        return "get" + Utilities.ucFirst(fieldName);
    }

    public static final String getSetterMethodName(String fieldName) {
        return "set" + Utilities.ucFirst(fieldName);
    }

}
