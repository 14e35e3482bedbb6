package com.ralnoro.finserv.creditfraud.mapper;

import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;

/**
 * The "includeFields" filter of the domain classes the REST controllers answer.
 */
public final class FieldFilter {

    private FieldFilter() {
    }

    /** Writes only the fields named; all of them when none is. */
    public static class JacksonFilter<T> extends SimpleFilterProvider {
        public JacksonFilter(String[] includeFields) {
            addFilter("includeFields", includeFields.length > 0 ? SimpleBeanPropertyFilter.filterOutAllExcept(includeFields)
                    : SimpleBeanPropertyFilter.serializeAllExcept(includeFields));
        }
    }
}
