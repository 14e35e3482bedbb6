package com.ralnoro.finance.fraud.engine.util;

/**
 * The accounts the engine signs in with, one credential each.
 */
public enum UserType {
    /** operators connecting over JMX */
    JMX,
    /** the keystore of SSL connections */
    SSL,
    /** the message entity history database */
    MEH,
    /** the JMS broker */
    JMS,
    /** the system of record database */
    SOR,
    /** the transaction detail repository database */
    TDR
}
