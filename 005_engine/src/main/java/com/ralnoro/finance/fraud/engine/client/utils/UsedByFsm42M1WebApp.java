package com.ralnoro.finance.fraud.engine.client.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class that the 4.2M1 web application reads, whose shape must therefore stay as it is.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface UsedByFsm42M1WebApp {
}
