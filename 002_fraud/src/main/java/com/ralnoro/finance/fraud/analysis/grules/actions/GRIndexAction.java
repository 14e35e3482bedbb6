package com.ralnoro.finance.fraud.analysis.grules.actions;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;

import java.util.HashMap;
import java.util.Map;

/**
 * AbstractIndexAction
 */
public abstract class GRIndexAction extends AbstractAction {


    /**
     * Constructor
     * @param factory {@linkplain IndexSessionFactory}
     */
    public GRIndexAction(IndexSessionFactory factory) {
        // The session factory is held by the base action.
        super(factory);
    }

    /**
     * Override for custom priming
     * @param ctx   {@linkplain ActionContext}
     */
    public abstract void primeFacetIndex(ActionContext ctx) ;

    /**
     * The column of each rule-accessible field with a display name, mapped to that name in upper
     * case, as the index registers it.
     */
    protected Map<String, String> initRUAAliases(TypeModel typeModel) {
        Map<String, String> ret = new HashMap<String, String>();
        FieldTypeModel fieldTypeModel = typeModel.getFieldTypeModel();
        for (FieldType ft : fieldTypeModel.getAll()) {
            if (ft.getDisplayName() != null && fieldTypeModel.isRUAField(ft)) {
                ret.put(ft.getName().toUpperCase(), ft.getDisplayName().toUpperCase());
            }
        }
        return ret;
    }
}
