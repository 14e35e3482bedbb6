package com.ralnoro.finserv.common.analysis.tas.responses;

import com.ralnoro.finserv.common.model.domain.FieldType;

import java.util.Collection;

/**
 * The asked field types, with the counts and ranges the store found for each.
 */
public class FieldCountResponse {
    private final Collection<FieldType> fieldTypes;

    public FieldCountResponse(Collection<FieldType> fieldTypes) {
        this.fieldTypes = fieldTypes;
    }

    public Collection<FieldType> getFieldTypes() {
        return fieldTypes;
    }
}
