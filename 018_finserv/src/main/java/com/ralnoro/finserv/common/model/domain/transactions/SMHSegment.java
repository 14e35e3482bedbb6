/*
 * Holds the SMH header columns copied from a transaction row, read back through getters. valueOf
 * copies only those listed columns that are non-null, into a segment the caller supplies and can
 * reuse after reset, so absent columns read as null. The Column enum is the one list of names both
 * sides use, and the constants below re-export all of them except the multi-org node key.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import java.util.Map;

/**
 * The message header (SMH) columns of a stored transaction that the rule statistics read: the
 * transaction's kind and the multi-org node it belongs to.
 */
public class SMHSegment extends Segment {
    private static final long serialVersionUID = 1L;

    public enum Column {
        SMH_TRAN_TYPE, SMH_CUST_TYPE, SMH_ACCT_TYPE, SMH_AUTHENTICATE_MTD, SMH_CHANNEL_TYPE, SMH_ACTIVITY_TYPE,
        SMH_ACTIVITY_DETAIL1, SMH_ACTIVITY_DETAIL2, SMH_ACTIVITY_DETAIL3, SMH_MULTI_ORG_NODE_KEY
    }

    /**
     * Aliases so callers can write SMHSegment.SMH_TRAN_TYPE; they are the enum values themselves.
     */
    public static final Column SMH_TRAN_TYPE = Column.SMH_TRAN_TYPE;
    public static final Column SMH_CUST_TYPE = Column.SMH_CUST_TYPE;
    public static final Column SMH_ACCT_TYPE = Column.SMH_ACCT_TYPE;
    public static final Column SMH_AUTHENTICATE_MTD = Column.SMH_AUTHENTICATE_MTD;
    public static final Column SMH_CHANNEL_TYPE = Column.SMH_CHANNEL_TYPE;
    public static final Column SMH_ACTIVITY_TYPE = Column.SMH_ACTIVITY_TYPE;
    public static final Column SMH_ACTIVITY_DETAIL1 = Column.SMH_ACTIVITY_DETAIL1;
    public static final Column SMH_ACTIVITY_DETAIL2 = Column.SMH_ACTIVITY_DETAIL2;
    public static final Column SMH_ACTIVITY_DETAIL3 = Column.SMH_ACTIVITY_DETAIL3;

    /** Clears the segment for the next row. */
    public SMHSegment reset() {
        // Without clearing, columns of the previous row that are null in the next would survive,
        // since valueOf skips nulls.
        clear();
        return this;
    }

    /** The row's SMH columns, into the segment given. */
    public static SMHSegment valueOf(Map<String, ?> row, SMHSegment segment) {
        for (Column column : Column.values()) {
            if (row.get(column.name()) != null) {
                segment.put(column.name(), row.get(column.name()));
            }
        }
        return segment;
    }

    private Object value(Column column) {
        // Looks the column up by its enum name, the key valueOf stored it under.
        return get(column.name());
    }

    public Object getSmhTranType() {
        return value(Column.SMH_TRAN_TYPE);
    }

    public Object getSmhCustType() {
        return value(Column.SMH_CUST_TYPE);
    }

    public Object getSmhAcctType() {
        return value(Column.SMH_ACCT_TYPE);
    }

    public Object getSmhAuthenticateMtd() {
        return value(Column.SMH_AUTHENTICATE_MTD);
    }

    public Object getSmhChannelType() {
        return value(Column.SMH_CHANNEL_TYPE);
    }

    public Object getSmhActivityType() {
        return value(Column.SMH_ACTIVITY_TYPE);
    }

    public Object getSmhActivityDetail1() {
        return value(Column.SMH_ACTIVITY_DETAIL1);
    }

    public Object getSmhActivityDetail2() {
        return value(Column.SMH_ACTIVITY_DETAIL2);
    }

    public Object getSmhActivityDetail3() {
        return value(Column.SMH_ACTIVITY_DETAIL3);
    }

    public String getSmhMultiOrgNodeKey() {
        // The key may be stored as any type; a number 12, for example, becomes "12", and null
        // stays null.
        Object key = value(Column.SMH_MULTI_ORG_NODE_KEY);
        return key == null ? null : key.toString();
    }
}
