/*
 * Base class for in-memory models of message types. It holds the DAO and TypeModel given at
 * construction, leaves loading and key lookup to subclasses, and filters their getAll collection
 * with Spring Expression Language. find wraps a filter in a selection over a variable named after
 * the concrete class, binds the collection to that variable and evaluates it, so lookup by id
 * works for any subclass. The toJSON methods write values through a Jackson mapper supplied by the
 * caller.
 */
package com.ralnoro.finserv.common.model.domain;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public abstract class MessageTypeModel<ID extends Serializable, PK extends Serializable, T> {

    private DAO dao;
    private TypeModel typeModel;

    public MessageTypeModel( DAO dao, TypeModel model ) {
        this.dao = dao;
        this.typeModel = model;
    }

    public DAO getDao() {
        return this.dao;
    }

    public TypeModel getTypeModel() {
        return this.typeModel;
    }

    public T get( PK name ) {
        return getByKey( name );
    }

    public abstract T getByKey( PK name );

    public T getByID( ID id ) {
        // The id is converted to text and filtered on, so the whole collection is scanned; a null
        // id throws NullPointerException.
        return getByIDString( id.toString() );
    }

    public T getByIDString( String id ) {
        T t = null;
        // The id text is placed into the expression unquoted, so in FieldTypeModel id 7 becomes
        // "#FieldTypeModel.?[id == 7]".
        List<T> ret = find( "id == " + id.toString() );
        if ( ret != null && !ret.isEmpty() ) {
            // Several matches return the first in collection order; no match returns null.
            t = ret.get( 0 );
        }
        return t;
    }

    public List<T> find( String filterExpStr ) {

        // getAll runs on every call, so results follow the current cache; a model whose map is
        // filled by init fails here before init.
        Collection<T> values = getAll();
        // The bound variable must have the same name as the one used inside the expression, so
        // both come from the same simple class name.
        String typeName = getClass().getSimpleName();

        Expression exp = createExpression( filterExpStr, typeName, false );

        return find( exp, values, typeName );
    }

    @SuppressWarnings( "unchecked" )
    protected List<T> find( Expression exp, Collection<T> values, String typeName ) {

        StandardEvaluationContext ctx = new StandardEvaluationContext();
        ctx.setVariable( typeName, values );

        // Selection over a collection yields a list, which is returned as is; when nothing
        // matches, the list is empty.
        return exp.getValue( ctx, List.class );
    }

    // Builds "#typeName.?[filter]" (selection) or "#typeName.![filter]" (projection)
    protected Expression createExpression( String filterExpStr, String typeName, boolean projection ) {

        SpelExpressionParser parser = new SpelExpressionParser();

        StringBuilder selectionVariable = new StringBuilder();

        selectionVariable.append( "#" );
        selectionVariable.append( typeName );
        if ( !projection ) {
            selectionVariable.append( ".?[" );
        } else {
            selectionVariable.append( ".![" );
        }
        selectionVariable.append( filterExpStr );
        selectionVariable.append( "]" );

        Expression exp = ((ExpressionParser) parser).parseExpression( selectionVariable.toString() );
        return exp;
    }

    public abstract Collection<T> getAll();

    public abstract Map<ID, T> init();

    public abstract boolean isEmpty();

    public void toJSON( ObjectMapper mapper, Collection<T> values, OutputStream out )
            throws JsonGenerationException, JsonMappingException, IOException {

        mapper.writeValue( out, values );
    }

    public void toJSON( ObjectMapper mapper, T value, OutputStream out )
            throws JsonGenerationException, JsonMappingException, IOException {

        ArrayList<T> list = new ArrayList<T>();
        // A single value is wrapped in a one-element list, so the output is always a JSON array.
        list.add( value );
        toJSON( mapper, list, out );
    }

}
