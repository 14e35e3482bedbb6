package com.ralnoro.finserv.common.ags.metadata;

import com.ralnoro.finserv.common.ags.data.sasinformat.SASInformat;
import com.ralnoro.finserv.common.model.domain.FieldType;

/**
 * A field of a segment as stored data is decoded with it: a field type (a row of
 * FCM_FIELD_DEFINITION) read with its SAS informat.
 */
public class FieldDefinition extends FieldType {
    private static final long serialVersionUID = 1L;

    public Long getFieldId() {
        return getId();
    }

    public String getBusinessName() {
        return getDisplayName();
    }

    public SASInformat getSasParser() {
        return new SASInformat();
    }
}
