package com.ralnoro.finance.fraud.engine.alert;

/**
 * What a transaction did to an alert (FCM_ALERT_ACTION.ACTION_TYPE).
 */
public enum AlertActionType {
    /** A rule fired for an entity that had no alert. */
    OPEN,
    /** The transaction carried the alert type's close indicator. */
    CLOSE,
    /** A rule fired for an entity whose alert was closed. */
    REOPEN,
    /** A rule of a queue of higher priority fired. */
    QUEUE_CHANGED,
    /** The transaction is one the alert's call result says to watch. */
    BBW,
    /** A score went above the highest one of the alert. */
    HWM_CHANGED,
    SCORE_CHANGED,
    /** Another transaction of the entity, with no score change. */
    AMT_CHANGED
}
