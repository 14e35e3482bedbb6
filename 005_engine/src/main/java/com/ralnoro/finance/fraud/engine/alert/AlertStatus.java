package com.ralnoro.finance.fraud.engine.alert;

/**
 * The status of an alert (FCM_ALERT.ALERT_STATUS): worked on in a queue, checked out by an
 * analyst, or closed.
 */
public enum AlertStatus {
    ACTIVE, CHECKOUT, CLOSED
}
