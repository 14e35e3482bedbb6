package com.ralnoro.finance.fraud.engine.meta;

/**
 * The entities alerts are raised on (FCM_ALERT_TYPE.ALERT_TYPE). Each names its own transaction
 * fields in lower case, e.g. cqf_alert_acct_id.
 */
public enum EntityType {
    ACCT, CARD, CUST;

    /** The number of entity types: the size of arrays indexed by ordinal. */
    public static final int valueCount = values().length;
}
