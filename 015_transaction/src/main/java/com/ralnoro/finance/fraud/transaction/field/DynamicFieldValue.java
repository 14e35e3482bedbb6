package com.ralnoro.finance.fraud.transaction.field;

import com.ralnoro.finance.fraud.transaction.SegmentType;

/**
 * Keys of the entries in a segment's variable data area (see DynamicField); the ordinal is the
 * key byte. This version of the API defines no keys.
 */
public enum DynamicFieldValue {
	;

	public static final DynamicFieldValue[] values = values();

	public final DynamicFieldValueType valueType;
	public final SegmentType segmentType;

	DynamicFieldValue(DynamicFieldValueType valueType, SegmentType segmentType) {
		this.valueType = valueType;
		this.segmentType = segmentType;
	}
}
