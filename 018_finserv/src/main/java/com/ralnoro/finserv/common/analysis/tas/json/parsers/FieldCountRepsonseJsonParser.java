/*
 * Fills in counts and value ranges on the field types carried by the request, reading them from a
 * stream of JSON tokens, and returns those same objects in a response. parse first indexes the
 * request's field types by alternate name. It then walks the tokens, remembering the last field
 * name and the field type chosen by the latest termName string. Each later termCount, max and min
 * value is written onto that chosen object. No new field types are created, so callers see the
 * request's own FieldType instances changed.
 */
package com.ralnoro.finserv.common.analysis.tas.json.parsers;

import com.ralnoro.finserv.common.analysis.data.api.json.parsers.ResponseJsonParser;
import com.ralnoro.finserv.common.analysis.tas.requests.FieldCountRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.FieldCountResponse;
import com.ralnoro.finserv.common.model.domain.FieldType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Implement custom JSON parser for field counts responses.
 */
public final class FieldCountRepsonseJsonParser extends ResponseJsonParser<FieldCountResponse> { 

    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String TERM_COUNT = "termCount";
    private static final String TERM_NAME = "termName";

    private final FieldCountRequest request;

    public FieldCountRepsonseJsonParser( FieldCountRequest request ) {
        this.request = request;
    }
    
    @Override
    public FieldCountResponse parse( JsonParser jp ) throws IOException {
        
        // With no request the map stays empty, so no term is ever matched and the response holds
        // an empty collection.
        Map<String, FieldType> fieldTypeMap = new HashMap<String,FieldType>();
        
        if ( request != null ) {
            fieldTypeMap = getFieldTypeMap();
        }        
        
        String fieldName = null;
        FieldType fieldType = null;
        
        // Starts from the token the parser already points at; if the caller has not advanced it to
        // a first token, the loop never runs. It ends once nextToken runs past the end of the
        // input.
        while ( jp.hasCurrentToken() ) {
                        
            switch (jp.getCurrentToken()) {
                case FIELD_NAME:                    
                    fieldName = jp.getCurrentName();                    
                    break;
                case VALUE_NUMBER_INT:
                    // setMaxCounts keeps the larger value, so a term seen with counts 3, then 7,
                    // then 5 ends with 7.
                    if ( TERM_COUNT.equals(fieldName) && fieldType != null ) {
                        fieldType.setMaxCounts( jp.getIntValue() );
                    }
                    break;
                // Only floating-point tokens set the range; an integer max or min arrives as
                // VALUE_NUMBER_INT and is passed over there.
                case VALUE_NUMBER_FLOAT:
                    if ( fieldType != null ) {
                        if ( MAX.equals( fieldName ) ) {
                            fieldType.setMax( jp.getNumberValue() );
                        } else if ( MIN.equals( fieldName ) ) {
                            fieldType.setMin( jp.getNumberValue() );
                        }                    
                    }
                    break;
                case VALUE_STRING:
                    if ( TERM_NAME.equals( fieldName ) ) {
                        // The lookup is exact against the upper-cased alternate names: "AMT"
                        // matches but "amt" does not. An unknown name yields null, so the values
                        // after it are skipped until the next known termName.
                        fieldType = fieldTypeMap.get( jp.getText() );
                    }
                    break;
                default:
                    break;
            }
            jp.nextToken();
        }
        
        return new FieldCountResponse( fieldTypeMap.values() );
    }

    private Map<String, FieldType> getFieldTypeMap() {
        
        Map<String,FieldType> ret = new HashMap<String,FieldType>();
        
        if ( request != null ) {
            List<FieldType> fieldTypes = request.getFieldTypes();
            if ( fieldTypes != null ) {
                for( FieldType fieldType : fieldTypes ) {
                    // When alternate names repeat, the last field type wins; a field type without
                    // an alternate name is stored under the null key.
                    ret.put( fieldType.getAltName(), fieldType );
                }
            }
        }
        
        return ret;
        
    }


}
