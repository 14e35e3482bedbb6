/*
 * Holds the transaction DAO, the SOR DAO and the shared in-memory type model, and gives startup
 * code one place to prepare them. In this document the server entry point calls
 * setAllCurrentSchema, then getDaoMetadata, then initUnconnectedModel, in that order, on the
 * instance Spring builds. All three fields are final and set once by constructor injection.
 */
package com.ralnoro.finance.fraud.analysis.system.app;

import com.ralnoro.finance.fraud.analysis.exceptions.DbException;
import com.ralnoro.finance.fraud.analysis.sql.SorDAO;
import com.ralnoro.finance.fraud.analysis.sql.TxDAO;
import com.ralnoro.finserv.common.model.domain.ComponentTypeModel;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.SegmentTypeModel;
import com.ralnoro.finserv.common.model.domain.TransactionTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRuleModel;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Component
@ComponentScan
public class Application {
    
    private final TxDAO tdrDao;
    private final SorDAO sorDao;
    private final TypeModel typeModel;
    
    @Inject
    public Application(TxDAO tdrDao,SorDAO sorDao,TypeModel typeModel) {
        this.tdrDao = tdrDao;
        this.sorDao = sorDao;
        this.typeModel = typeModel;
    }
    
    public TxDAO getTxDAO() {
        return tdrDao;
    }
    
    public SorDAO getSorDAO() {
        return sorDao;
    }
    
    public TypeModel getTypeModel() {
        return typeModel;
    }

    /**
     * Sets the current schema on the transaction DAO and then on the SOR DAO. What "current" means
     * is decided inside each DAO.
     */
    public void setAllCurrentSchema() {
        getTxDAO().setCurrentSchema();
        getSorDAO().setCurrentSchema();
    }

    /**
     * Joins the toString forms of both metadata maps with no separator, transaction DAO first. A
     * DbException from either DAO propagates, so no partial text is returned.
     */
    public String getDaoMetadata() throws DbException {
        StringBuilder ret = new StringBuilder();
        Map<String,String> tdrMetaData = getTxDAO().getGeneralMetaData();
        ret.append(tdrMetaData.toString());
        Map<String,String> sorMetaData = getSorDAO().getGeneralMetaData();
        ret.append(sorMetaData.toString());
        return ret.toString();
    }

    /**
     * Initializes each in memory type model that is still empty.
     */
    public void initUnconnectedModel() {
        
        {
            // Each model is checked and initialized on its own, so a model that already has
            // contents keeps them while its empty siblings are filled. The order is transaction,
            // segment, field, component and then runtime rule.
            TransactionTypeModel transactionTypeModel = getTypeModel().getTransactionTypeModel();
            if(transactionTypeModel.isEmpty()) {
                transactionTypeModel.init();
            }
        }
        {
            SegmentTypeModel segmentTypeModel = getTypeModel().getSegmentTypeModel();        
            if(segmentTypeModel.isEmpty()) {
                segmentTypeModel.init();
            }
        }
        {
            FieldTypeModel fieldTypeModel = getTypeModel().getFieldTypeModel();
            if(fieldTypeModel.isEmpty()) {
                fieldTypeModel.init();
            }
        }

        {
            ComponentTypeModel compTypeModel = getTypeModel().getComponentTypeModel();
            if(compTypeModel.isEmpty()) {
                compTypeModel.init();
            }
        }

        {
            RuntimeRuleModel runtimeRuleModel = getTypeModel().getRuntimeRuleModel();
            if(runtimeRuleModel.isEmpty()) {
                runtimeRuleModel.init();
            }
        }

    }
    
    /**
     * Returns only the simple class name, with no DAO or model state.
     */
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
