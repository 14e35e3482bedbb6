/*
 * One-method predicate; ListUtil.filter keeps the items for which test returns true.
 */
package com.ralnoro.finserv.creditfraud.common.util;

public interface Filter<T> {

  public boolean test(T item);

}
