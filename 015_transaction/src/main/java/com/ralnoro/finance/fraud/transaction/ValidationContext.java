/*
 * Checks that a double's magnitude lies within a configurable range, treating NaN and zero as
 * valid.
 */
package com.ralnoro.finance.fraud.transaction;

public class ValidationContext {

  public double minimumValidAbsoluteDoubleValue = 0.001;
  public double maximumValidAbsoluteDoubleValue = 10000000000d;
  
  public boolean isValid(final double value) {
    // NaN and zero pass regardless of bounds, while 0.0005 fails against the default minimum of
    // 0.001.
    if (Double.isNaN(value) || value == 0) {
      return true;
    }
    final double abs = Math.abs(value);
    if (abs < minimumValidAbsoluteDoubleValue) {
      return false;
    }
    if (abs > maximumValidAbsoluteDoubleValue) {
      return false;
    }
    return true;
  }
}
