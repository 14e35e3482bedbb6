/*
 * Runtime-retained class annotation holding one string that readers split on "|"; the default "|"
 * splits into no parts.
 */
package com.ralnoro.finance.fraud.txserver.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(  ElementType.TYPE)   
@Retention(RetentionPolicy.RUNTIME) 
@interface AlgoKey{
	String value() default "|"; 
}
