package com.ralnoro.finance.fraud.transaction.drivers.xml;

/**
 * The Java and C types that a field's format maps to.
 */
public class DataTypeUtils {

    /** Whether numbers are held as Double objects instead of double. */
    public static boolean useObjects = false;

    public static String getDoubleType() {
        return useObjects ? "Double" : "double";
    }

    public static String getJavaDataType(String name, String variableType, String dbmsVariableType, String format, boolean forBitData) {
        if (forBitData) return "byte[]";
        return format == null ? "String" : new Informat(format).getJavaDataType();
    }

    public static String getCDataType(String name, String variableType, String dbmsVariableType, String format, boolean forBitData) {
        if (forBitData) return "unsigned char*";
        return format == null || new Format(format).isCharacter() ? "char*" : "double";
    }

    private DataTypeUtils() {}
}
