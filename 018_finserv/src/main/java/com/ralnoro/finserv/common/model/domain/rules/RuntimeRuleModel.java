package com.ralnoro.finserv.common.model.domain.rules;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.List;

/**
 * The rules of the builds, loaded through the DAO.
 */
public class RuntimeRuleModel {
    private static final String GET_ALL_RUNTIME_RULES = "getAllRuntimeRules";

    private final DAO dao;
    private List<RuntimeRule> rules;

    public RuntimeRuleModel(final DAO dao) {
        this.dao = dao;
    }

    public void init() {
        rules = dao.getAll(GET_ALL_RUNTIME_RULES, null, RuntimeRule.class);
    }

    /** True before init has run, or when no build holds a rule. */
    public boolean isEmpty() {
        return rules == null || rules.isEmpty();
    }
}
