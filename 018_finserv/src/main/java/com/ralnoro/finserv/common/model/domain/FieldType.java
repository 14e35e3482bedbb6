/*
 * Describes one message field: its position and length, SAS formats, database and variable types,
 * rule-access flag, build range, category, and the count, min and max statistics filled in at run
 * time. Jackson writes it in the property order given on the class, turning the rule-access char
 * into a boolean and the counts into "count". Java serialization goes through writeExternal and
 * readExternal, which carry only the name and the variable type. The public no-argument
 * constructor is what Externalizable needs to rebuild an instance.
 */
package com.ralnoro.finserv.common.model.domain;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder( { "version", "id", "name", "description", "displayName", "altName",  "ruleAccessible",  "category", "variableType", "dbType", "startPosition", "length", "sasInFormat", "sasFormat", "max", "min", "count"})

public class FieldType extends MessageType implements Externalizable {

	  private static final long serialVersionUID = 4369001417713347537L;

	  // Written as the "version" property, first in the JSON order; it starts at 1.
	  @JsonProperty("version")
	private int restSchemaVersion = 1;

    private Short length;
    private Integer startPosition;

    private String sasInFormat;
    private String sasFormat;
    // Holds '1' for accessible and '0' for not accessible; no other value maps to a boolean.
    private char ruleAccessible;
    private Long beginBuildId;
    private Long endBuildId;
    private String dbType;
    private String variableType;
    private String altName;
    // Starts at 0 and is only raised by setMaxCounts, so on that path it holds the largest count
    // seen.
    private int counts;
    private Number max;
    private Number min;
    private String category;


    public FieldType() {

    }

    public FieldType( Long id, String name, SegmentType parent ) {
        super( id, name, parent );
    }

    public Short getLength() {
        return length;
    }

    public void setLength( Short length ) {
        this.length = length;
    }

    public Integer getStartPosition() {
        return startPosition;
    }

    public void setStartPosition( Integer startPosition ) {
        this.startPosition = startPosition;
    }

    public String getSasInFormat() {
        return sasInFormat;
    }

    public void setSasInFormat( String sasInFormat ) {
        this.sasInFormat = sasInFormat;
    }

    public String getSasFormat() {
        return sasFormat;
    }

    public void setSasFormat( String sasFormat ) {
        this.sasFormat = sasFormat;
    }

    @JsonIgnore
    public char getRuleAccessible() {
        return this.ruleAccessible;
    }

    @JsonProperty( "ruleAccessible" )
    public boolean isRuleAccessible() {
        // BooleanUtils maps "1" to true and "0" to false, and throws IllegalArgumentException for
        // anything else, including the unset default char. The flag must therefore be set before
        // JSON output.
        return BooleanUtils.toBoolean(String.valueOf(this.ruleAccessible), "1", "0");
    }

    public void setRuleAccessible( char ruleAccessible ) {
        this.ruleAccessible = ruleAccessible;
    }

    public Long getBeginBuildId() {
        return beginBuildId;
    }

    public void setBeginBuildId( Long beginBuildId ) {
        this.beginBuildId = beginBuildId;
    }

    public Long getEndBuildId() {
        return endBuildId;
    }

    public void setEndBuildId( Long endBuildId ) {
        this.endBuildId = endBuildId;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType( String dbType ) {
        this.dbType = dbType;
    }

    public String getVariableType() {
        return variableType;
    }

    /**
     * The variable type as its enum; null when the field has none.
     */
    public VariableType getVariableTypeEnum() {
        // The text is trimmed and upper-cased first, so " abc " is looked up as ABC; text with no
        // matching constant makes valueOf throw IllegalArgumentException.
        return variableType == null ? null : VariableType.valueOf(variableType.trim().toUpperCase());
    }

    public void setVariableType( String variableType ) {
        this.variableType = variableType;
    }

    public void setAltName( String altName ) {

        // A null argument leaves the current value; otherwise the stored name is upper-case, which
        // lookups by alternate name rely on.
        if ( altName != null ) {
            this.altName = altName.toUpperCase();
        }
    }

    public String getAltName() {
        return this.altName;
    }

    public void setCategory( String category ) {
        this.category = category;
    }

    public String getCategory() {
        // An explicitly set category wins; otherwise one is derived from the parent segment's
        // component types.
        if ( this.category != null ) {
            return this.category;
        }
        Set<String> ret = new HashSet<String>();
        SegmentType parent = getSegmentType();
        if ( parent != null ) {
            List<ComponentType> ctTypes = parent.getComponentTypes();
            for ( ComponentType ctType : ctTypes ) {
                ret.add( ctType.getCategory() );
            }
        }
        if ( ret.isEmpty() ) {
            ret.add( "OTHER" );
        }
        // With several distinct component categories, the one returned depends on HashSet
        // iteration order, not on component order. With no parent or no components the result is
        // "OTHER".
        return ret.toArray( new String[0] )[0];
    }

    @JsonIgnore
    public SegmentType getSegmentType() {
        return (SegmentType) super.getParent();
    }

    @Override
    @JsonIgnore
    public void writeExternal( ObjectOutput out ) throws IOException {
        // writeUTF rejects null, so both name and variable type must be set. Every other field is
        // left out and comes back at its default after readExternal.
        out.writeUTF( getName() );
        out.writeUTF( getVariableType() );
    }

    @Override
    @JsonIgnore
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        // Reads in the same order that writeExternal wrote.
        setName( in.readUTF() );
        setVariableType( in.readUTF() );
    }

    @JsonProperty( "count" )
    public int getCounts() {
        return this.counts;
    }

    public void setCounts( int counts ) {
        this.counts = counts;
    }

    @JsonIgnore
    public void setMaxCounts( int counts ) {
        // Keeps the maximum across calls: 4, then 9, then 2 leaves 9.
        if ( counts > this.counts ) {
            this.counts = counts;
        }

    }

    @JsonProperty( "max" )
    public Number getMax() {
        return this.max;
    }

    public void setMax( Number max ) {
        // Null is ignored, so once set the maximum cannot be cleared through this setter; setMin
        // behaves the same way.
        if ( max != null ) {
            this.max = max;
        }
    }

    @JsonProperty( "min" )
    public Number getMin() {
        return this.min;
    }

    public void setMin( Number min ) {
        if ( min != null ) {
            this.min = min;
        }
    }

    @Override
    public String toString() {
        return "FieldType [ruleAccessible=" + ruleAccessible + ", altName=" + altName + ", category=" + category
                + ", getId()=" + getId() + ", getName()=" + getName() + ", getDisplayName()=" + getDisplayName()
                + "]";
    }

}
