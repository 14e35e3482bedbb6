package com.ralnoro.finserv.creditfraud.rules;

/**
 * A field of a lookup list's contents is not there.
 */
public class BadLookupListContentsFieldNameException extends Exception {
    private static final long serialVersionUID = 1L;
}
