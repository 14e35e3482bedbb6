/*
 * Base for the servers. The constructor captures the application from the initializer and calls
 * init, which loads the index configuration bean and registers one index field per indexable
 * database column. Registration goes in this order: the wildcard field, then the configuration's
 * own callback, then the columns of each indexable transaction-type table, each table once. A
 * field name that is already registered is skipped, so earlier registrations win. Subclasses add
 * startUp and stop and may extend init, which runs before their own constructor body.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.txserver.common.Application;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;
import com.ralnoro.finance.fraud.txserver.common.DbField;
import com.ralnoro.finance.fraud.txserver.common.TxDAO;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneField;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneFieldType;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndexType;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class TAServer {

	private static final Logger trace = Logger.getLogger(TAServer.class);

	private final Application app;
	private final ApplicationInitializer ai;
	private LuceneConfiguration cfg;
	private final boolean allConnectorsRunning;
	
	/**
	 * init is called from here, so an overriding init runs before subclass field initializers and
	 * constructor bodies.
	 */
	public TAServer(ApplicationInitializer ai, boolean allConnectorsRunning) throws DbException {
		this.ai = ai;
		this.allConnectorsRunning = allConnectorsRunning;
		
		this.app = ai.getApplication();
		init();
	}
	
	protected boolean allConnectorsRunning() {
		return this.allConnectorsRunning;
	}
	
	protected TxDAO getTxDAO() {
		return this.app.getDAO();
	}
	
	protected LuceneConfiguration getConfiguration() {
		return this.cfg;
	}
	
	protected ApplicationInitializer getInitializer() {
		return this.ai;
	}
	
	protected Application getApplication() {
		return this.app;
	}
	
	protected void init() throws DbException {
		LuceneConfiguration idxcfg = ai.getBean(LuceneConfiguration.class);
		// The bean's own init runs before any of its other methods are used below.
		idxcfg.init();
		
		this.cfg = idxcfg;

		Map<String, String> generalMetaData = getTxDAO().getGeneralMetaData();
		
		trace.info(generalMetaData.toString());
		
		LuceneIndexType type = getConfiguration().getIndexType();
		// Registered before the table columns, so a column named * cannot replace it, since
		// initLuceneFields skips names already registered.
		type.registerFieldType(new LuceneField("*", Types.VARCHAR, String.class, false, true));


		cfg.callOnRegisterFields();

		Map<Long, TransactionType> ttypes = this.app.getTypeModel().getTransactionTypeModel().init();
		FieldTypeModel fieldTypeModel = this.app.getTypeModel().getFieldTypeModel();

		// The field type model is loaded only when empty, so any entries already present are kept.
		if(fieldTypeModel.isEmpty()){
			fieldTypeModel.init();
		}
		List<TransactionType> list = new ArrayList<TransactionType>(ttypes.values());
		// Tables already handled. When two transaction types share table A, A's fields are
		// registered once.
		Set<String> processed =  new HashSet<String>();
		for (TransactionType ttype : list) {
			String dbTable = ttype.getDbTableName();
			if ( dbTable!= null && idxcfg.isIndexableTable(dbTable) && !processed.contains(dbTable)) {
				initLuceneFields(dbTable, idxcfg, fieldTypeModel);
				processed.add(dbTable);
			}
		}

	}

	/**
	 * copies dbtable metadata into lucene fields
	 * @param dbTable table name for which  the metadata is copied
	 * @param idxcfg LuceneConfiguration
	 */
	private void initLuceneFields(String dbTable, LuceneConfiguration idxcfg, FieldTypeModel fieldTypeModel) throws DbException {
		// For each column, the field type comes from the model by column name. A column is
		// registered only when the configuration calls it indexable and its name is not yet
		// registered. Columns for which LuceneFieldType.valueOf gives null are skipped. The
		// searchable, store and facetable flags are set from the configuration before
		// registration.
		LuceneIndexType type = idxcfg.getIndexType();
		try {
		Map<String, DbField> fieldData = getTxDAO().getFieldMetaData(dbTable);
			for (String fieldName : fieldData.keySet()) {
				FieldType fieldType =fieldTypeModel.get(fieldName);
				if (idxcfg.isIndexable(fieldName, fieldType) && type.isRegisteredField(fieldName) == false) {
					DbField dbField = fieldData.get(fieldName);
					LuceneField field = LuceneFieldType.valueOf(dbField);
					if (field != null) {
						boolean isSearchable = idxcfg.isSearchable(fieldName);
						field.setSearchable(isSearchable);
						boolean storable = idxcfg.isStorable(fieldName);
						field.setStore(storable);
						if (idxcfg.isFacetable(field.name())) {
							field.setFacetable(Boolean.TRUE);
						}
						type.registerFieldType(field);	
					}
				}
			}
			trace.info(dbTable + ":" + type.registeredFieldCounts());
		} catch (SQLException e) {
			// An SQLException from the metadata read is rethrown as a DbException, keeping the
			// cause.
			throw new DbException(e.getMessage(), e);

		}
	}

	public abstract void startUp() throws IndexException;

	public abstract void stop();
	
	/**
	 * Answers from the configuration loaded by init during construction.
	 */
	public boolean isEnabled(ConnectorType type) {
		return cfg.isConnectorTypeEnabled(type);
	}
}
