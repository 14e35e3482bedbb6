/*
 * A collection of field types whose beforeAdd hook copies the field-specific attributes of an old
 * type onto the new type added with it. The new type thereby keeps the earlier alternate name,
 * formats, build range, statistics and category.
 */
package com.ralnoro.finserv.common.model.domain;

import java.util.Collection;

public class FieldTypeDetachedCollection extends MessageTypeDetachedCollection<FieldType> {

    private static final long serialVersionUID = -1690773085380735288L;

    public FieldTypeDetachedCollection() { super(); }
    public FieldTypeDetachedCollection( Collection<FieldType> c ) { super( c ); }
    public FieldTypeDetachedCollection( int initialCapacity ) { super( initialCapacity ); }

    @Override
    protected void beforeAdd( FieldType newType, FieldType oldType ) {
        // setAltName, setMax and setMin ignore null, so where the old value is null the new type
        // keeps its own.
        newType.setAltName( oldType.getAltName() );
        newType.setBeginBuildId( oldType.getBeginBuildId() );
        newType.setDbType( oldType.getDbType() );
        newType.setEndBuildId( oldType.getEndBuildId() );
        newType.setLength( oldType.getLength() );
        newType.setRuleAccessible( oldType.getRuleAccessible() );
        newType.setSasFormat( oldType.getSasFormat() );
        newType.setSasInFormat( oldType.getSasInFormat() );
        newType.setStartPosition( oldType.getStartPosition() );
        newType.setVariableType( oldType.getVariableType() );
        newType.setCounts( oldType.getCounts() );
        newType.setMax( oldType.getMax() );
        newType.setMin( oldType.getMin() );
        // When no category was set, getCategory returns the derived one, so the new type receives
        // it as a fixed, explicit category.
        newType.setCategory( oldType.getCategory() );
    }

}
