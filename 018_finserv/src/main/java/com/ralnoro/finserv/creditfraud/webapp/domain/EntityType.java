package com.ralnoro.finserv.creditfraud.webapp.domain;

/**
 * The entities alerts are raised on, by their alert type (FCM_ALERT_TYPE.ALERT_TYPE).
 */
public enum EntityType {
    ACCT, CARD, CUST;

    /** The alert type code. */
    public String getType() {
        return name();
    }
}
