package com.ralnoro.finserv.creditfraud.webapp.security;

import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

/**
 * A business unit the user is authorized for.
 */
public class BusinessUnitItem {
    private final MultiOrgNode node;

    public BusinessUnitItem(MultiOrgNode node) {
        this.node = node;
    }

    public MultiOrgNode getMultiOrgNode() {
        return node;
    }

    /** The id of the unit's tenant root. */
    public Integer getRootMultiOrgId() {
        return node.getTenantId();
    }
}
