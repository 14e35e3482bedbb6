package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import org.codehaus.jackson.map.annotate.JsonFilter;

/**
 * One entity of a transaction (its account, card or customer): its value there, the newest alert
 * on it, and whether that alert is open.
 */
@JsonFilter("includeFields")
public class TransactionEntityStatus {
    private final EntityType entityType;
    private final String entityValue;
    private final Long alertId;
    private final boolean alerted;

    public TransactionEntityStatus(EntityType entityType, String entityValue, Long alertId, boolean alerted) {
        this.entityType = entityType;
        this.entityValue = entityValue;
        this.alertId = alertId;
        this.alerted = alerted;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public String getEntityValue() {
        return entityValue;
    }

    public Long getAlertId() {
        return alertId;
    }

    public boolean isAlerted() {
        return alerted;
    }
}
