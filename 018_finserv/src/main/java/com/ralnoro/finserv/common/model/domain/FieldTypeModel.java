/*
 * Keeps every field type loaded through the framework DAO in memory and answers lookups against
 * it. init loads all rows and gives user fields (names starting "v") and extra user fields (names
 * starting "rua_") their display name as alternate name. It returns the map by id and keeps the
 * map by business key, which getByKey, getAll and the inherited SpEL find use. Variable-field
 * queries by tenant, segment and kind go straight to the DAO and bypass that cache. getByKey and
 * getAll need init to have run; isEmpty also works on an uninitialised model.
 */
package com.ralnoro.finserv.common.model.domain;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

public class FieldTypeModel extends MessageTypeModel<Long,String,FieldType> {

    private static final String GET_ALL_FIELD_TYPES = "getAllFieldTypes";
    private static final String GET_USER_VARIABLE_FIELD_TYPES = "getUserVariableFieldTypes";
    private static final String GET_VARIABLE_FIELD_TYPES_BY_TENANT = "getVariableFieldTypesByTenant";
    private static final String GET_FIELD_TYPE_SEGMENTS = "getFieldTypeSegments";

    /**
     * Filled only by init and null before it.
     */
    private Map<String, FieldType> fieldTypes;

    public FieldTypeModel(@Named(value = "frameworkdao") DAO dao, TypeModel model ) {
        super(dao, model);
    }

    @Override
    public FieldType getByKey( String name ) {
        // Lower-cases the lookup name, so an entry is found only if it is stored under a
        // lower-case key; a null name is looked up as null.
        return this.fieldTypes.get(name!=null?name.toLowerCase():name);
    }

    @Override
    public Collection<FieldType> getAll() {
        return this.fieldTypes.values();
    }

    @Override
    public Map<Long, FieldType> init() {
        List<FieldType> fieldTypes = getDao().getAll(GET_ALL_FIELD_TYPES, null, FieldType.class);
        // Alternate names are set before the maps are built, so both maps hold the updated
        // objects.
        setAlternateNames(fieldTypes);
        final Map<Long,FieldType> fieldTypeMap = getTypeModel().getMessageTypeMapById(fieldTypes);
        this.fieldTypes = getTypeModel().getMessageTypeMapByBusinessKey(fieldTypes);
        return fieldTypeMap;
    }

    public FieldType getFixedFields(String name) {
       return super.get(name);
    }

    public FieldType getUserFields(String name, String businessUnitId) {
        // The key is the name followed directly by the unit id, so "vscore" and "12" look up
        // "vscore12".
        return super.get(name + businessUnitId);
    }

    public List<FieldType> findAllUserFields(String businessUnitId) {
        // quotes are doubled so the id stays inside the SpEL string literal
        String quotedId = String.valueOf(businessUnitId).replace("'", "''");
        // Selects names that start with v and end with the unit id: id "42" matches "vrisk42". A
        // null id is written as "null".
        List<FieldType> userFields = find("name matches '^v.*" + quotedId + "'");
        return userFields;
    }

    public List<FieldType> findAllUserFields() {
        List<FieldType> userFields = find("name matches '^v.*'");
        return userFields;
    }

    public boolean isUserField(FieldType type){
        boolean ret=false;
        if(type== null){
            return ret;
        }
        else{
            // The match is case-sensitive and covers the whole name: any name starting with a
            // lower-case v counts.
            if(type.getName().matches("^v.*")){
                ret=true;
            }
        }
        return ret;
    }

    public boolean isExtraUserField(FieldType type){
        boolean ret=false;
        if(type== null){
            return ret;
        }
        else{
            if(type.getName().matches("^rua_.*")){
                ret=true;
            }
        }
        return ret;
    }

    List<FieldType> getUserVariableFieldTypes( String multiOrgNodeKey, String segmentIdVersion,
            Short segmentLength, Integer buildId) {

        Map<String, Object> params = new HashMap<String, Object>();
        // All three values are required, else IllegalArgumentException is thrown; the tenant key
        // is trimmed, and buildId is sent only when given.
        if ( multiOrgNodeKey != null && segmentIdVersion != null && segmentLength != null  ) {
            params.put("multiOrgNodeKey", multiOrgNodeKey.trim());
            params.put("segmentIdVersion", segmentIdVersion);
            params.put("segmentLength", segmentLength);
            if ( buildId != null )
                params.put("buildId", buildId);
        } else {
            throw new IllegalArgumentException("missing required fields");
        }

        List<FieldType> fieldTypes = getDao().getAll(GET_USER_VARIABLE_FIELD_TYPES, params, FieldType.class);
        return fieldTypes;
    }

    /**
     * The variable fields of those kinds that the tenant (a multi-org node key) defined in that
     * segment version, each limited only when given; names (business or field names, "*" for
     * all) limit them too.
     */
    public List<FieldType> getVariableFieldTypesByTenant( String multiOrgNodeKey, String segmentIdVersion,
            List<String> names, FieldTypeKind[] kinds ) {
        return getDao().getAll(GET_VARIABLE_FIELD_TYPES_BY_TENANT, variableFieldParams(multiOrgNodeKey, segmentIdVersion, names, kinds), FieldType.class);
    }

    /**
     * The acronyms of the segments that hold those variable fields (as getVariableFieldTypesByTenant
     * finds them, of any version).
     */
    public Set<String> getFieldTypeSegments( String multiOrgNodeKey, Collection<String> names, FieldTypeKind[] kinds ) {
        // The names are copied into a list for the shared parameters, no version is passed, and
        // duplicate acronyms from the query collapse in the set.
        return new HashSet<String>(getDao().getAll(GET_FIELD_TYPE_SEGMENTS,
                variableFieldParams(multiOrgNodeKey, null, names == null ? null : new ArrayList<String>(names), kinds), String.class));
    }

    private Map<String, Object> variableFieldParams( String multiOrgNodeKey, String segmentIdVersion,
            List<String> names, FieldTypeKind[] kinds ) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("multiOrgNodeKey", multiOrgNodeKey);
        params.put("segmentIdVersion", segmentIdVersion);
        // A null list, or one containing "*", is sent as null.
        params.put("names", names == null || names.contains("*") ? null : names);
        // Null kinds give a null prefix list, while an empty array gives an empty list, so the two
        // reach the query differently.
        List<String> prefixes = kinds == null ? null : new ArrayList<String>();
        for ( FieldTypeKind kind : kinds == null ? new FieldTypeKind[0] : kinds ) {
            prefixes.add(kind.getSegmentPrefix());
        }
        params.put("segmentPrefixes", prefixes);
        return params;
    }

    /**
     * A rule accessible field: one the rules may read.
     */
    public boolean isRUAField(FieldType type) {
        // Null gives false; otherwise the flag must be '1' or '0', because isRuleAccessible throws
        // on any other value.
        return type != null && type.isRuleAccessible();
    }

    private void setAlternateNames(List<FieldType> fieldTypes){

        for(FieldType fieldType : fieldTypes){

            // User fields are checked first; a field without a display name keeps its alternate
            // name.
            if(isUserField(fieldType) && (fieldType.getDisplayName()!=null) ){
                fieldType.setAltName(fieldType.getDisplayName());
            }
            else if (isExtraUserField(fieldType) && (fieldType.getDisplayName()!=null) ){
                fieldType.setAltName(fieldType.getDisplayName());
            }
        }
    }

    @Override
    public boolean isEmpty() {
        // Also true before init, while the map is still null.
        return (this.fieldTypes == null || this.fieldTypes.isEmpty());
    }

}
