package com.ralnoro.finserv.common.analysis.tas.requests;

import com.ralnoro.finserv.common.model.domain.FieldType;

import java.util.List;

/**
 * Asks an analysis store for the term counts and ranges of fields of an index.
 */
public class FieldCountRequest {
    private String name;
    private List<FieldType> fieldTypes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FieldType> getFieldTypes() {
        return fieldTypes;
    }

    public void setFieldTypes(List<FieldType> fieldTypes) {
        this.fieldTypes = fieldTypes;
    }
}
