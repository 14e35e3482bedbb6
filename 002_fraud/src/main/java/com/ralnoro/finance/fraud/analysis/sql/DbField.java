/*
 * Holds one column's description as plain mutable properties: the name, a JDBC type code, the
 * precision, the scale and the database's own type name, each set separately after construction.
 */
package com.ralnoro.finance.fraud.analysis.sql;

/**
 * A column of a table as the database describes it.
 */
public class DbField {
    private String name;
    private int dbType;
    /**
     * Zero until set; nothing here ties it to dbType.
     */
    private int precision;
    private int scale;
    /**
     * The type as the database names it, kept beside the numeric dbType code.
     */
    private String typeName;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /** The type, a {@link java.sql.Types} value. */
    public int getDbType() {
        return dbType;
    }

    public void setDbType(final int dbType) {
        this.dbType = dbType;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(final int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(final int scale) {
        this.scale = scale;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(final String typeName) {
        this.typeName = typeName;
    }
}
