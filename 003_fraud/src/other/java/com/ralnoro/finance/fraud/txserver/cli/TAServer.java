/*
 * Holds the shared setup for a transaction server: the application, index configuration, connector
 * settings and action list, all taken from an ApplicationInitializer. Subclasses implement startUp
 * and stop. init initializes the configuration, registers a wildcard field and creates the server
 * data path. initAllFields and initCustomFields then add database columns and custom variable
 * fields to the same schema registry, and fields already registered are reused or skipped rather
 * than registered twice.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.txserver.common.Application;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;
import com.ralnoro.finance.fraud.txserver.common.DbField;
import com.ralnoro.finance.fraud.txserver.common.TxDAO;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.index.IndexConfiguration;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneFieldType;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Abstract driver used to startUp the server<br> This abstract class is responsible for setting up the server
 */
public abstract class TAServer {
    private static final Logger trace = Logger.getLogger(TAServer.class);
    private final Application app;
    private final ApplicationInitializer ai;
    private IndexConfiguration tasConfig;
    private final boolean allConnectorsRunning;
    private final ConnectorType connectorType;
    private final List<AbstractAction> actions;

    /**
     * Constructor
     *
     * @param ai                   {@link ApplicationInitializer}
     * @param allConnectorsRunning boolean set <tt>true</tt> if all connectors are running
     * @param tasConfigClass       {@link IndexConfiguration}
     * @param connectorType        {@link ConnectorType}
     * @param actions              {@link List}<{@link AbstractAction}>
     * @throws DbException
     */
    public TAServer(ApplicationInitializer ai, boolean allConnectorsRunning,
                    Class<? extends IndexConfiguration> tasConfigClass, ConnectorType connectorType,
                    List<AbstractAction> actions) throws DbException {
        this.ai = ai;
        this.allConnectorsRunning = allConnectorsRunning;
        this.connectorType = connectorType;
        this.actions = actions;
        app = ai.getApplication();
        // The configuration instance is looked up from the initializer by the class passed in
        // rather than created here.
        tasConfig = ai.getBean(tasConfigClass);
    }

    //getters
    protected ConnectorType getConnectorType() {
        return connectorType;
    }

    protected boolean allConnectorsRunning() {
        return allConnectorsRunning;
    }

    protected TxDAO getTxDAO() {
        return app.getTxDAO();
    }

    protected IndexConfiguration getTASConfiguration() {
        return tasConfig;
    }

    protected ApplicationInitializer getInitializer() {
        return ai;
    }

    protected Application getApplication() {
        return app;
    }

    protected List<AbstractAction> getActions() {
        return actions;
    }

    /**
     * Initialize the indexing
     *
     * @throws DbException
     */
    protected void init() throws DbException {
        // The configuration is initialized before its registry is read for the wildcard
        // registration below.
        tasConfig.init();
        SchemaRegistry registry = getTASConfiguration().getRegistry();
        // register the wildcard field
        registry.registerFieldType(
                new SchemaField("*", Types.VARCHAR, String.class, Boolean.FALSE, Boolean.TRUE));

        tasConfig.mkServerDataPath();
    }


    protected Map<String, SchemaField> initAllFields(Collection<String> includedFields) throws DbException {
        Map<String, SchemaField> ret = new HashMap<String, SchemaField>();
        Collection<TransactionType> ttypes = app.getTypeModel().getTransactionTypeModel().getAll();
        List<TransactionType> list = new ArrayList<TransactionType>(ttypes);
        // Tables already scanned are remembered, since several transaction types can share one
        // table; each table's metadata is read at most once.
        Set<String> processed = new HashSet<String>();
        for (TransactionType ttype : list) {
            String dbTable = ttype.getDbTableName();
            // some transactions have no table associated with them
            if (dbTable != null && getTASConfiguration().isIndexableTable(dbTable)) {
                if (!processed.contains(dbTable)) {
                    // Later tables overwrite earlier entries of the same name in ret, though
                    // initFields returns the already registered field for a repeated name.
                    Map<String, SchemaField> idxFields = initFields(dbTable, getTASConfiguration(), app.getTypeModel().getFieldTypeModel(), includedFields);
                    ret.putAll(idxFields);
                    // With a non-empty inclusion list, scanning stops as soon as every listed
                    // field has been found; for example, with AMOUNT and MERCHANT listed, if the
                    // first table yields AMOUNT and the second MERCHANT, no third table is read.
                    // An empty list never stops early, so every indexable table is scanned.
                    if (!includedFields.isEmpty() && ret.keySet().containsAll(includedFields)) {
                        trace.info("Initialized Thread with Field MetaData");
                        break;
                    } else {
                        processed.add(dbTable);
                    }
                }
            }
        }
        return ret;
    }

    protected Map<String, SchemaField> initCustomFields(List<String> includeIndexFields, boolean ignoreIndexableCheck) {
        return initCustomFields(tasConfig, app.getTypeModel().getFieldTypeModel(), includeIndexFields, ignoreIndexableCheck);
    }

    private Map<String, SchemaField> initCustomFields(IndexConfiguration tasCfg, FieldTypeModel fieldTypeModel, List<String> includeIndexFields, boolean ignoreIndexableCheck) {
        Map<String, SchemaField> ret = new HashMap<String, SchemaField>();
        SchemaRegistry registry = tasCfg.getRegistry();


        // Custom fields are those of the user, input-client and output-client variable kinds,
        // fetched with a null tenant and with includeIndexFields passed to the lookup.
        List<FieldType> customFields = fieldTypeModel.getVariableFieldTypesByTenant(null, includeIndexFields,
                new FieldTypeKind[]{FieldTypeKind.USER_VAR_KIND, FieldTypeKind.INPUT_CLIENT_VAR_KIND, FieldTypeKind.OUTPUT_CLIENT_VAR_KIND});
        for (FieldType fieldType : customFields) {//custom fields

            // The display name is uppercased and used both as the registry key and as the name of
            // the new Lucene field.
            String fieldName = fieldType.getDisplayName().toUpperCase();
            // With ignoreIndexableCheck set, every custom field of these kinds is indexed without
            // asking the configuration.
            boolean customFieldIndexable = ignoreIndexableCheck ? true : tasCfg.isCustomFieldIndexable(fieldName, fieldType, fieldTypeModel);
            // A name already in the registry is skipped and is not put in the returned map, unlike
            // initFields, which returns the existing field.
            if (customFieldIndexable && !registry.isRegisteredField(fieldName)) {
                SchemaField field = LuceneFieldType.valueOf(fieldName.toUpperCase(), fieldType.getVariableTypeEnum());
                // A null from LuceneFieldType.valueOf leaves the field out of both the registry
                // and the result.
                if (field != null) {
                    // Searchable, stored and facetable flags all come from the configuration;
                    // facetable is looked up by the field's own name and is only ever set to true
                    // here.
                    boolean isSearchable = tasCfg.isSearchable(fieldName);
                    field.setSearchable(isSearchable);

                    boolean storable = tasCfg.isStorable(fieldName);
                    field.setStore(storable);

                    if (tasCfg.isFacetable(field.name())) {
                        field.setFacetable(Boolean.TRUE);

                    }

                    registry.registerFieldType(field);
                    ret.put(fieldName, field);
                }
            }
        }
        return ret;
    }


    private Map<String, SchemaField> initFields(String dbTable, IndexConfiguration tasCfg, FieldTypeModel fieldTypeModel, Collection<String> includedFields) throws DbException {
        Map<String, SchemaField> ret = new HashMap<String, SchemaField>();
        SchemaRegistry registry = tasCfg.getRegistry();
        try {
            // Column metadata is read per table through the TxDAO; an SQLException from it is
            // rethrown as DbException.
            Map<String, DbField> fieldData = getTxDAO().getFieldMetaData(dbTable);
            for (String fieldName : fieldData.keySet()) {
                FieldType fieldType = fieldTypeModel.get(fieldName);
                // A field listed in includedFields is taken even when the configuration would not
                // index it; otherwise the configuration decides.
                if (includedFields.contains(fieldName) || tasCfg.isIndexable(fieldName, fieldType, app, includedFields)) {
                    // Reusing a registered field means a column name shared by several tables
                    // keeps the definition from the first table processed.
                    SchemaField rf = registry.getRegisteredFieldOrNull(fieldName);
                    if (rf == null) {
                        DbField dbField = fieldData.get(fieldName);
                        SchemaField field = LuceneFieldType.valueOf(dbField);
                        if (field != null) {
                            boolean isSearchable = tasCfg.isSearchable(fieldName);
                            field.setSearchable(isSearchable);

                            boolean storable = tasCfg.isStorable(fieldName);
                            field.setStore(storable);

                            if (tasCfg.isFacetable(field.name())) {
                                field.setFacetable(Boolean.TRUE);

                            }

                            registry.registerFieldType(field);
                            ret.put(fieldName, field);
                        }
                    } else {
                        ret.put(fieldName, rf);
                    }
                }
            }
            // Logged once per table scanned, after its fields are registered.
            trace.info(dbTable + ":" + registry.registeredFieldCounts()); //report for diagnostics

        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
        return ret;
    }

    public abstract void startUp() throws IndexException, DbException;

    public abstract void stop();

    /**
     * Is the connectorType enabled
     * @param type {@link ConnectorType}
     * @return boolean <tt>true</tt> if enabled
     */
    public boolean isEnabled(ConnectorType type) {
        // Delegates entirely to the configuration; the connector settings held by this class are
        // not consulted.
        return tasConfig.isConnectorTypeEnabled(type);
    }


}
