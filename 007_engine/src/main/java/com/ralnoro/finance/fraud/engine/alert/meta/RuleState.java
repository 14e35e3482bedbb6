package com.ralnoro.finance.fraud.engine.alert.meta;

/**
 * The state of a rule in its build package (FCM_BUILD_PACKAGE.STATE).
 */
public enum RuleState {
    ACTIVE, INACTIVE
}
