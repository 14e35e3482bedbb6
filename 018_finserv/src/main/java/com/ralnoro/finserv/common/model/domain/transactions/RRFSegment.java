package com.ralnoro.finserv.common.model.domain.transactions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rule result flags (RRF) of a stored transaction: its rule build, and in RRF_RULE_DATA one
 * bitmap of 3000 rule slots a region (375 bytes each, the first bit of a byte the lowest slot,
 * slots from 1): the rules fired, the user variable rules, the rules that created alerts, the
 * rules whose execution is disabled, the tripwire rules.
 */
public class RRFSegment extends Segment {
    private static final long serialVersionUID = 1L;
    static final String RRF_BUILD_NUM = "RRF_BUILD_NUM";
    static final String RRF_RULE_DATA = "RRF_RULE_DATA";
    private static final int REGION_LENGTH = 375;
    private static final int FIRED = 0;
    private static final int ALERT = 2;
    private static final int EXECUTION_DISABLED = 3;

    public RRFSegment reset() {
        clear();
        return this;
    }

    public static RRFSegment valueOf(Map<String, ?> row, RRFSegment segment) {
        for (String column : new String[] {RRF_BUILD_NUM, RRF_RULE_DATA}) {
            if (row.get(column) != null) {
                segment.put(column, row.get(column));
            }
        }
        return segment;
    }

    public Integer getRrfBuildNum() {
        Object build = get(RRF_BUILD_NUM);
        return build == null ? null : Integer.valueOf(((Number) build).intValue());
    }

    public List<Integer> getArdFiredSlots() {
        return slots((byte[]) get(RRF_RULE_DATA), FIRED * REGION_LENGTH);
    }

    public List<Integer> getAlertCreatedSlots() {
        return slots((byte[]) get(RRF_RULE_DATA), ALERT * REGION_LENGTH);
    }

    public List<Integer> getRuleExecutionDisabled() {
        return slots((byte[]) get(RRF_RULE_DATA), EXECUTION_DISABLED * REGION_LENGTH);
    }

    /**
     * The slots whose bits are set in the region of the bitmap that starts at offset; none when
     * the bitmap does not reach it.
     */
    static List<Integer> slots(byte[] bits, int offset) {
        List<Integer> ret = new ArrayList<Integer>();
        for (int b = offset; bits != null && b < Math.min(bits.length, offset + REGION_LENGTH); b++) {
            for (int bit = 0; bit < 8; bit++) {
                if ((bits[b] & (0x80 >>> bit)) != 0) {
                    ret.add(Integer.valueOf(((b - offset) << 3) + bit + 1));
                }
            }
        }
        return ret;
    }
}
