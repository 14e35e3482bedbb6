/*
 * In-memory model of transaction types. init loads them through the framework DAO into an id map,
 * which it returns, and a business-key map, which it keeps for getByKey, getAll and the inherited
 * find. Business unit mappings are read from the same DAO on each call. Column validation goes
 * through a second, transaction DAO injected separately. getByKey and getAll need init to have
 * run; isEmpty also works before it.
 */
package com.ralnoro.finserv.common.model.domain;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

public class TransactionTypeModel extends MessageTypeModel<Long,String,TransactionType> {

    private Map<String, TransactionType> transactionTypes;
    /**
     * Used only by getValidColumns.
     */
    private final DAO txDao;

    private static final String GET_VALID_COLUMNS = "getValidColumns";
    private static final String GET_ALL_TRANSACTION_TYPES = "getAllTransactionTypes";
    private static final String GET_TRANSACTION_TYPE_BUSINESS_UNIT_MAPPINGS =
            "getTransactionTypeBusinessUnitMappings";


    public TransactionTypeModel(@Named( value = "frameworkdao" ) DAO dao,
            @Named( value = "frameworTxkdao" ) DAO txDao, TypeModel model ) {
        super(dao,model);
        this.txDao = txDao;
    }

    @Override
    public TransactionType getByKey( String name ) {
        // Exact, case-sensitive lookup, unlike the lower-casing lookup for field types.
        return this.transactionTypes.get(name);
    }

    @Override
    public Collection<TransactionType> getAll() {
        return this.transactionTypes.values();
    }

    @Override
    public Map<Long, TransactionType> init() {
        List<TransactionType> transactionTypes = getDao().getAll(GET_ALL_TRANSACTION_TYPES, null,TransactionType.class);
        final Map<Long,TransactionType> transactionTypeMap = getTypeModel().getMessageTypeMapById(transactionTypes);
        this.transactionTypes = getTypeModel().getMessageTypeMapByBusinessKey(transactionTypes);
        return transactionTypeMap;
    }

     public List<TransactionType> getAllByBusinessUnitId(Long businessUnitId){

         Map<String,Long> params = new HashMap<String,Long>();
         // Queried on every call and not cached; a null unit id is passed on as is.
         params.put("business_unit_id", businessUnitId);

         List<TransactionType> ret = getDao().getAll(GET_TRANSACTION_TYPE_BUSINESS_UNIT_MAPPINGS,
                 params, TransactionType.class);
         return ret;
    }

    public DAO getTxDao() {
        return this.txDao;
    }

    public Set<String> getValidColumns(Collection<String> listOfFields, String databaseTableName) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("fields", listOfFields);
        params.put("tableName", databaseTableName);

        List<String> validValues = getTxDao().getAll(GET_VALID_COLUMNS, params, String.class);
        // Keeps the query's result order and drops duplicate names.
        return new LinkedHashSet<String>(validValues);
    }

    @Override
    public boolean isEmpty() {
        // True before init as well as after an empty load.
        return (this.transactionTypes == null || this.transactionTypes.isEmpty());
    }

}
