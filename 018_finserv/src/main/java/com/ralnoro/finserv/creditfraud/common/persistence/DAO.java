package com.ralnoro.finserv.creditfraud.common.persistence;

import java.util.List;
import java.util.Map;

/**
 * Runs named queries.
 */
public interface DAO {
    /** The rows of the named statement with those parameters (null for none), each as the type. */
    <T> List<T> getAll(String statement, Map<String, ?> params, Class<T> type);
}
