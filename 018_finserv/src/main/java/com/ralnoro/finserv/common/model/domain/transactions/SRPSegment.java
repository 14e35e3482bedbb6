package com.ralnoro.finserv.common.model.domain.transactions;

import java.util.List;
import java.util.Map;

/**
 * The rule performance (SRP) columns of a stored transaction: in SRP_RULE_DATA, the bitmap of the
 * rule slots whose execution crossed their time limit (as an RRF region).
 */
public class SRPSegment extends Segment {
    private static final long serialVersionUID = 1L;
    static final String SRP_RULE_DATA = "SRP_RULE_DATA";

    public SRPSegment reset() {
        clear();
        return this;
    }

    public static SRPSegment valueOf(Map<String, ?> row, SRPSegment segment) {
        if (row.get(SRP_RULE_DATA) != null) {
            segment.put(SRP_RULE_DATA, row.get(SRP_RULE_DATA));
        }
        return segment;
    }

    public List<Integer> getRuleTimeCrossedFiredSlots() {
        return RRFSegment.slots((byte[]) get(SRP_RULE_DATA), 0);
    }
}
