package com.ralnoro.finserv.common.model.domain;

/**
 * The kinds of value a user variable holds, as its field type names them.
 */
public enum VariableType {
    CHARACTER, NUMERIC, CURRENCY, DATE, TIME, DATETIME
}
