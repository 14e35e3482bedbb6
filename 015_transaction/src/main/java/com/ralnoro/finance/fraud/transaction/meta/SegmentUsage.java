package com.ralnoro.finance.fraud.transaction.meta;

/**
 * <p>
 * fpDataSegmentUsage
 * 
 * <p>
 * This enum indicates the segmentUsages that a Segment belongs to.
 *
 */
public enum SegmentUsage {
	// ALL This value indicates that fpDataElement is accessible to all segments at all times
	ALL,
	// ALL_INTERNAL This value indicates that fpDataElement is accessible to all internal fpDataSegments 
	// at all times, but is not part of External Data Set definitions or String File Export definitions.
	ALL_INTERNAL,
	// USC Part of FP_UNUSUAL_SPEND segments.
	USC,
	// OSE Part of FP_OSE or FP_BP_OSE_RES segments.
	OSE_RULES,
	// ON_DEMAND_RETURN Part of FP_ODR segment.
	ON_DEMAND_RETURN,
	// OBD Part of FP_OSE_EXIT segment.
	OBD_EXIT,
	// AGS Part of FP_AGS Parts of Alert Generation Segments
	AGS,
	// AGE Part of AGE_OUTPUT_EVENT and/or AGE_OUTPUT_CASE segment.
	AGE_RULES,
	// SOR Part of FP_SOR segment.
	SOR,
	// RHETL Part of RH_SAS and/or update Profile inside RH_AGE segment.
	RHETL,
	// RHDB Part of Queried profile segment(s) after querying from AlgoServer.
	RHDB,
	// CONSORTIUM Part of CONSORTIUM_SEGMENT
	CONSORTIUM,
	// TAGGING Part of TAGGING segment striped with _TnnnnA_ prefix.
	TAGGING, 
	// SUMMARIZATION This usage is reserved for use by Enterprise Fraud Management (EFM).
	SUMMARIZATION;
	
    /**
     * Equals the number of constants, 14 here. It is computed once at class initialization, so
     * adding or removing a constant changes it with no further edit.
     */
    public static final int valueCount = values().length; // cached so that values() need not allocate an array on each count

}
