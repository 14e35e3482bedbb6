/*
 * Extends a parsed format with the Java type a reader for it produces, chosen once in the
 * constructor. Character formats give String, TIME gives Time, and MMDDYY, YYMMDD and YYMMN give
 * Date; all other formats give the double type from DataTypeUtils. The character test comes first,
 * so $TIME. yields String.
 */
package com.ralnoro.finance.fraud.transaction.drivers.xml;

/**
 * Simple data wrapper for informat specifications.
 *
 */
public class Informat extends Format {

    String returnType = "foo";
    boolean isPrimative;
    String adjuctArgs = "";

    public Informat(String spec) {
        super(spec);
        returnType = DataTypeUtils.getDoubleType();
        // Primitive unless DataTypeUtils.useObjects is set.
        isPrimative = true && ! DataTypeUtils.useObjects;
        if( isCharacter() ) {
            returnType = "String";
            isPrimative = false;
            adjuctArgs = ", StringBuilder value";
        } else if( isBinary() ) {
            returnType = DataTypeUtils.getDoubleType();
            isPrimative = true && ! DataTypeUtils.useObjects;
        } else if( getName().equals("TIME") ) {
            returnType = "Time";
            isPrimative = false;
            adjuctArgs = ", Time value";
        } else if( getName().equals("MMDDYY") ) {
            returnType = "Date";
            isPrimative = false;
            adjuctArgs = ", Date value";
        } else if( getName().equals("YYMMDD") ) {
            returnType = "Date";
            isPrimative = false;
            adjuctArgs = ", Date value";
        } else if( getName().equals("YYMMN") ) {
            returnType = "Date";
            isPrimative = false;
            adjuctArgs = ", Date value";
        }
    }

    public String getJavaDataType() {
        return returnType;
    }

    /**
     * Returns the Java type when primitive, otherwise void; the String, Time and Date cases also
     * set an adjunct argument naming that type.
     */
    public String getReturnType() {
        if (isPrimative)
            return getJavaDataType();
        return "void";
    }

    public boolean isPrimative() {
        return isPrimative;
    }

    public String getAdjunctMethodArguments() {
        return adjuctArgs;
    }

}
