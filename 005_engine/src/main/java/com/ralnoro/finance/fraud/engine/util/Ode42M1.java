package com.ralnoro.finance.fraud.engine.util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks what exists for engines that work with 4.2M1 ODE installations.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Ode42M1 {
}
