package com.ralnoro.finance.fraud.transaction.drivers.xml;

/**
 * Models the metadata for a field of a segment.
 */
public interface FieldMetadata {

    public String getName();

    public String getJavaFieldName();

    public int getLength();

    /** 0-based position of the field in its segment. */
    public int getOffset();

    public String getDescription();

    public String getVariableType();

    public String getDBMSVariableType();

    /** SAS format used to write the field, such as "$CHAR8." or "F12.2". */
    public String getFormat();

    /** SAS informat used to read the field. */
    public String getInformat();

    /** The sort order of the segment holding the field. */
    public int getSegmentID();

    public boolean isForBitData();

    public String getJavaDataType();

    public String getCDataType();

    public boolean isEnum();
}
