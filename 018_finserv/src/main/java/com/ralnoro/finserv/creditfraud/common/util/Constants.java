package com.ralnoro.finserv.creditfraud.common.util;

/**
 * Shared constant names. Interface fields are implicitly public, static and final.
 */
public interface Constants {

  public static final String FRAUD_INDICATOR_FIELD = "FRAUD_IND";
  /** The indicator's value on a fraud transaction. */
  public static final String FRAUD_INDICATOR_VALUE = "1";

  /** The long extremes as doubles, for the open ends of a numerical range. */
  public static final double LONG_MIN_VALUE_AS_DOUBLE = Long.MIN_VALUE;
  public static final double LONG_MAX_VALUE_AS_DOUBLE = Long.MAX_VALUE;

}
