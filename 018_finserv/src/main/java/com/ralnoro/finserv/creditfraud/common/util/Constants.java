package com.ralnoro.finserv.creditfraud.common.util;

/**
 * Shared constant names. Interface fields are implicitly public, static and final.
 */
public interface Constants {

  public static final String FRAUD_INDICATOR_FIELD = "FRAUD_IND";

}
