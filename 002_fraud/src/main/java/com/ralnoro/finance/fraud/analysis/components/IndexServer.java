/*
 * Builds the set of indexed fields for an index component by registering SchemaField entries in
 * the configuration's SchemaRegistry. Fields come from two sources: the column metadata of each
 * indexable transaction table (initAllFields, then initFields) and variable field types from the
 * field type model (initRUAFields and the public initCustomFields, both ending in the private
 * initCustomFields). The registry is shared across all these calls, so a field registered once is
 * not registered again. Each new field gets its searchable, store and facetable flags from the
 * configuration before it is registered. Subclasses supply startUp and stop.
 */
package com.ralnoro.finance.fraud.analysis.components;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.exceptions.DbException;
import com.ralnoro.finance.fraud.analysis.index.IndexConfiguration;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneFieldType;
import com.ralnoro.finance.fraud.analysis.sql.DbField;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class IndexServer extends ASComponent {
	
	private static final Logger trace = Logger.getLogger(IndexServer.class);
	
	public IndexServer(ApplicationInitializer ai, boolean allConnectorsRunning, Class<? extends IndexConfiguration> configClass, 
	        ConnectorType connectorType, List<AbstractAction> actions) {
		super(ai, allConnectorsRunning, configClass, connectorType,actions);
	}

	/**
	 * @return - the configuration object in specialized form.
	 */
	protected IndexConfiguration getConfiguration(){
		// The cast succeeds only if the base class holds an IndexConfiguration instance; any other
		// configuration type throws ClassCastException here.
		return (IndexConfiguration)super.getAnalysisConfiguration();
	}

	/**
	 * Registers fields which will be included for ALL tables.
	 * If no fields are provided all indexable fields will be added. If any fields
	 * are provided it initFields will stop after it finds all of the provided 
	 * fields.
	 * 
	 * @param includedFields - fields to include
	 * @return - Map of SchemaField found
	 * @throws DbException
	 */
    protected Map<String,SchemaField>   initAllFields(Collection<String> includedFields) throws DbException  {

        Map<String,SchemaField> ret = new HashMap<String,SchemaField>();
        Collection<TransactionType> ttypes = getApplication()
        		.getTypeModel()
        		.getTransactionTypeModel()
        		.getAll();
       
        List<TransactionType> list = new ArrayList<TransactionType>(ttypes);
            
        // Tables already scanned; several transaction types can share one table, and its metadata
        // is then read only once.
        Set<String> processed = new HashSet<String>();
        
        for(TransactionType ttype : list ) {
            
            String dbTable = ttype.getDbTableName();
            
            // Types with no table name, tables the configuration does not mark indexable, and
            // tables already scanned are skipped.
            if (dbTable != null && getConfiguration().isIndexableTable(dbTable) 
                    && !processed.contains(dbTable)) {
                
                Map<String,SchemaField> idxFields =  initFields(dbTable, getConfiguration(), getApplication().getTypeModel().getFieldTypeModel(), includedFields);
                
                ret.putAll(idxFields);
                
                
                // includedFields must not be null. With includedFields {A, B}, where the first
                // table yields A and the second yields B, the loop stops after the second table.
                // An empty collection never stops early, so every indexable table is scanned.
                if(!includedFields.isEmpty() && ret.keySet().containsAll(includedFields)) {
                    /*
                     * Break once all the include fields are reflected in the map.
                     */
                    trace.info("Initialized Thread with Field MetaData");
                    break;
                }

                processed.add(dbTable);
            }
            
            
        }

        return ret;
    }
    
    
    /**
     * Collects field types whose tag is marked rule-access and registers them through the private
     * initCustomFields; ignoreIndexableCheck set to true skips the configuration's indexable test.
     */
    protected Map<String,SchemaField> initRUAFields(Collection<String> includeFields, boolean ignoreIndexableCheck) {
        FieldTypeModel fieldTypeModel = getApplication().getTypeModel().getFieldTypeModel();
        // A copy, so adding names below does not change the caller's collection; the set also
        // drops duplicate names.
        Collection<String> processFields = new HashSet<String>(includeFields);

        List<FieldType> customFields = new ArrayList<FieldType>();
        
        
        // If the requested names include the configuration's rule-accessible tag, every
        // rule-access field type is added by its uppercased display name.
        if(getConfiguration().containsRuleAccessibleTag(processFields)){
        	
            Collection<FieldType> allFieldTypes = fieldTypeModel.getAll();
            for (FieldType ft : allFieldTypes) {
                if (fieldTypeModel.isRUAField(ft)) {
                    processFields.add(ft.getDisplayName().toUpperCase());
                }
            }
        }
        
        
        for (String includeField : processFields) {
            
            String includeFieldLowercase = includeField.toLowerCase();
            // The lowercased name is matched against both displayName and name in a query string
            // built by concatenation; at most one match is expected.
            List<FieldType> fieldType = fieldTypeModel.find("displayName == '" + includeFieldLowercase + "' OR name == '" + includeFieldLowercase + "'");
            assert(fieldType.size() <= 1);
            
            
            // A name with no match, or whose match is not rule-access, is dropped silently.
            if(!fieldType.isEmpty() && fieldTypeModel.isRUAField(fieldType.get(0))){
                /*
                 * Only Add FieldTypes if they are tagged with a Tag 
                 * that is marked rule-access. 
                 */
                customFields.add(fieldType.get(0));
            }
        }

        
        return initCustomFields(getConfiguration(), fieldTypeModel, customFields, ignoreIndexableCheck);
    }
    
    
    protected Map<String,SchemaField> initCustomFields(List<String> includeIndexFields, boolean ignoreIndexableCheck) {
        FieldTypeModel fieldTypeModel = getApplication().getTypeModel().getFieldTypeModel();
        

		// Only variable field types of the three listed kinds are fetched, narrowed to
		// includeIndexFields; the two null arguments are passed unchanged to the model.
		List<FieldType> customFields = fieldTypeModel.getVariableFieldTypesByTenant(null, null, includeIndexFields,
						new FieldTypeKind[] { FieldTypeKind.USER_VAR_KIND, FieldTypeKind.INPUT_CLIENT_VAR_KIND,
								FieldTypeKind.OUTPUT_CLIENT_VAR_KIND});

		
        return initCustomFields(getConfiguration(), fieldTypeModel, customFields, ignoreIndexableCheck);
    }
    
    
	private Map<String, SchemaField>   initCustomFields(IndexConfiguration tasCfg, 
	        FieldTypeModel fieldTypeModel, List<FieldType> customFields, boolean ignoreIndexableCheck) {
        
		Map<String,SchemaField> ret = new HashMap<String,SchemaField>();
		
		SchemaRegistry registry = tasCfg.getRegistry();

		boolean isSearchable; 
		boolean storable;
		boolean customFieldIndexable;
		
		
		for (  FieldType fieldType: customFields ) {
			
			String fieldName = fieldType.getDisplayName().toUpperCase();
		
	        // ignoreIndexableCheck set to true makes every passed field a candidate, whatever the
	        // configuration says.
	        customFieldIndexable =  ignoreIndexableCheck||tasCfg.isCustomFieldIndexable(fieldName, fieldType, fieldTypeModel);
	        
	        /* will return false if indexable is set to false explicitly and no indexable rule exists. */
			if(customFieldIndexable && !registry.isRegisteredField(fieldName)){
				
				// A null result from valueOf, presumably for an unmapped variable type, leaves the
				// field out.
				SchemaField field 
					= LuceneFieldType.valueOf(fieldName.toUpperCase(),
							fieldType.getVariableTypeEnum());

				if (field != null) {
					isSearchable = tasCfg.isSearchable(fieldName);
					field.setSearchable(isSearchable);

					storable = tasCfg.isStorable(fieldName);
					field.setStore(storable);

					// The facet check uses the SchemaField's own name, not fieldName.
					if (tasCfg.isFacetable(field.name())) {
						field.setFacetable(Boolean.TRUE);
					}
					registry.registerFieldType(field);
					// Only newly registered fields are returned; a field already in the registry
					// is skipped entirely, unlike initFields, which returns the existing entry.
					ret.put(fieldName, field);
				}
			}
		}
		
		return ret;
	}
    
	
	/**
	 * Initialize the SchemaRegistry with fields for the first passed dbTable. When loop 
	 * ends, all fields are registered.
	 * 
	 * @param dbTable
	 * @param tasCfg
	 * @return Map of field name to SchemaField for a dbTable.
	 * @throws DbException
	 */
    private Map<String,SchemaField>   initFields(String dbTable, IndexConfiguration tasCfg, FieldTypeModel fieldTypeModel, Collection<String> includedFields) throws DbException {
    	
        Map<String,SchemaField> ret = new HashMap<String,SchemaField>();

        SchemaField field;
        DbField dbField;

        
      SchemaField rf;
      boolean isSearchable; 
      boolean storable;

        SchemaRegistry registry;
        registry = tasCfg.getRegistry();

        
        try {
			
            // Reads the column metadata of one table; any SQLException is rewrapped as a
            // DbException below.
            Map<String, DbField> fieldData = getTxDAO().getFieldMetaData(dbTable);
            for  (Map.Entry<String, DbField> entry : fieldData.entrySet()){
    			String fieldName = entry.getKey();
    			
    			FieldType fieldType = fieldTypeModel.get(fieldName);
    			
    			// An explicitly included field bypasses the configuration's indexable test.
    			if (includedFields.contains(fieldName) || tasCfg.isIndexable(fieldName, fieldType, getApplication(), includedFields)) {
        			
            		rf = registry.getRegisteredFieldOrNull(fieldName);
            		
            		// The registry is shared across tables, so a column seen in an earlier table
            		// reuses its first registration and flags.
            		if (rf == null) { // variable fields can be in multiple tables
            			
            			dbField = fieldData.get(fieldName);
            			field = LuceneFieldType.valueOf(dbField);
            			
            			if (field != null) {
            				isSearchable = tasCfg.isSearchable(fieldName);
            				field.setSearchable(isSearchable);

            				storable = tasCfg.isStorable(fieldName);
            				field.setStore(storable);
                            
                            if (tasCfg.isFacetable(field.name())) {
                                field.setFacetable(Boolean.TRUE);
                            }

                            registry.registerFieldType(field);
                            rf = field;
            			}
            		}
            		

            		// rf stays null only when valueOf cannot map the column, and that column is
            		// then left out of the result.
            		if (rf != null) {
            			ret.put(fieldName, rf);
            		}
    			}
            }
   
            
            // Logs the registry totals after each table, for example to follow how the registry
            // grows as tables are added.
            trace.info(dbTable+":"+registry.registeredFieldCounts());
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
		
		return ret;
	}
    
	@Override
	public abstract void startUp() throws ASComponentException;
	/**
	 * Request the IndexServer Threads to stop.
	 */
	@Override
	public abstract  void stop()  ;
	


}
