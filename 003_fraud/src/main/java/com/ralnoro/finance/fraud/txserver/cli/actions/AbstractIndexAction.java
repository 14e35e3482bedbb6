package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractAction;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;

/**
 * AbstractIndexAction
 */
public abstract class AbstractIndexAction extends AbstractAction {


    /**
     * Constructor
     * @param factory {@linkplain IndexSessionFactory}
     */
    public AbstractIndexAction(IndexSessionFactory factory) {
        // The session factory is held by the base action.
        super(factory);
    }

    /**
     * Override for custom priming
     * @param ctx   {@linkplain ActionContext}
     */
    public abstract void primeFacetIndex(ActionContext ctx) ;


}
