/*
 * Keeps a sorted, thread-safe map of SchemaField entries keyed by name, shared by every user of
 * this Spring bean. The first registration of a name wins, and lookups can fall back to the "*"
 * entry. Names and field lists can be exported.
 */
package com.ralnoro.finance.fraud.analysis.data.model.schema;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.inject.Named;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Named( SchemaRegistry.BEAN_NAME )
@Component
@ComponentScan
public class SchemaRegistry {

	public static final String BEAN_NAME = "schemaRegistry";
	private final ConcurrentMap<String, SchemaField> regFields = new ConcurrentSkipListMap<String, SchemaField>();
	
	
	/**
	 * Empty input gives false. Once a match is found, the short-circuit skips further lookups,
	 * though the loop still runs to the end.
	 */
	public boolean isAnyRegisteredField( Collection<String> subjects ) {
		boolean ret = false;
		if(subjects.isEmpty()) {
			return ret;
		}
		
		for(String subject: subjects) {
			ret = ret || isRegisteredField( subject );
		}
		
		return ret;
		
	}
	
	public boolean isRegisteredField( String subject ) {
		return regFields.containsKey(subject);
	}
	
	public void registerFieldType( SchemaField field ) {
		regFields.putIfAbsent(field.name(), field);
	}
	
	public SchemaField getRegisteredFieldOrNull( String subject ) {
		SchemaField ret = regFields.get( subject );
		
		return ret;
	}
	
	/**
	 * A missing name falls back to the "*" entry, and the result is null if that entry is not
	 * registered either.
	 */
	public SchemaField getRegisteredField( String subject ) {
		SchemaField ret = regFields.get( subject );
		if(ret == null) {
			ret = regFields.get( SchemaField.ANY );
		}
		
		return ret;
	}
	
	public int registeredFieldCounts() {
		return regFields.size();
	}
	
	public void exportRegisteredFieldTypes( Writer out ) throws IOException {
		// The TreeSet orders fields by name, and the collection's bracketed toString is what gets
		// written.
		Collection<SchemaField> values = new TreeSet<SchemaField>( regFields.values() );
		out.write( values.toString() );
	}
	
	/**
	 * True returns the map's live key view, with names as registered. False returns a lowercased
	 * copy in which names differing only by case, such as "Amount" and "AMOUNT", merge into one.
	 */
	public Set<String> getRegisteredFieldNames(boolean uppercase){
		Set<String> ret = Collections.emptySet();
		if (regFields==null) return ret;
		ret = regFields.keySet();
		if(!uppercase) {
			Set<String> lcSet = new HashSet<String>(ret.size());
			for(String key : ret)
				lcSet.add(key.toLowerCase());
			ret=lcSet;
			}

		return ret;
	}
}
