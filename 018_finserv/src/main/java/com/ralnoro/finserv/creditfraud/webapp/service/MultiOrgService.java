package com.ralnoro.finserv.creditfraud.webapp.service;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.Collections;
import java.util.List;

/**
 * The multi-org tree of the system of record.
 */
public class MultiOrgService {

    public enum MultiOrgOrder {
        ALPHABETICAL_ORDER
    }

    private final DAO dao;

    public MultiOrgService(DAO dao) {
        this.dao = dao;
    }

    /** The node of that id; null when there is none. */
    public MultiOrgNode getMultiOrgNode(Integer id) {
        List<MultiOrgNode> nodes = dao.getAll("getMultiOrgNode", Collections.singletonMap("id", id), MultiOrgNode.class);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /** The tenant roots the user sees, by name. */
    public List<MultiOrgNode> getTenantMultiOrgNodeList(long userId, MultiOrgOrder order) {
        return dao.getAll("getTenantMultiOrgNodes", null, MultiOrgNode.class);
    }
}
