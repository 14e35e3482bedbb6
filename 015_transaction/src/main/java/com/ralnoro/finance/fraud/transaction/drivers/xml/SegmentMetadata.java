/*
 * Describes a segment: its identity, length, sort order, field list, usage under each industry
 * standard and how many times it repeats.
 */
package com.ralnoro.finance.fraud.transaction.drivers.xml;

import java.util.List;

/**
 * Models the metadata for a segment.
 *
 */
public interface SegmentMetadata {

    /**
     * Lower-case r and u are constants of their own, distinct from R and U.
     */
    public enum UsageDefinition {
        R,
        W,
        U,
        S,
        MISSING,
        r,
        u
    }

    public String getIDVersion();

    public String getAcronym();

    public String getDescription();

    public int getLength();

    public int getSortOrder();

    public boolean isVariableLength();

    public abstract List<FieldMetadata> getFields();

    public UsageDefinition getUsage(String industryStandard);

    // Number of repetitions of this segment.
    int getRepeatedSegments();

}
