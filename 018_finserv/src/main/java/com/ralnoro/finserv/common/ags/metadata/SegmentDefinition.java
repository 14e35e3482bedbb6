package com.ralnoro.finserv.common.ags.metadata;

import com.ralnoro.finserv.common.model.domain.SegmentType;

/**
 * A segment of a version (a row of FCM_SEGMENT_DEFINITION).
 */
public class SegmentDefinition extends SegmentType {
    private static final long serialVersionUID = 1L;
}
