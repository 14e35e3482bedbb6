package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

import java.nio.ByteBuffer;

/**
 * Reads a field's value with its SAS informat (see SupportedInformatType).
 */
public class SASInformat {

    /** The field at the buffer's position: a String, a Date or a Double; null for a missing value. */
    public Object parseField(ByteBuffer bb, FieldDefinition field, Encoding encoding) throws SASParsingException {
        return SupportedInformatType.parseField(bb, field, encoding);
    }
}
