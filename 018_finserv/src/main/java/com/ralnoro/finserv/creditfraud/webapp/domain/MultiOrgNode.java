package com.ralnoro.finserv.creditfraud.webapp.domain;

/**
 * A node of the multi-org tree (a business unit): its id, key, name and the tenant (root) it
 * belongs to.
 */
public class MultiOrgNode {
    private Integer id;
    private String key;
    private String name;
    private Integer tenantId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The root of the node's tenant; the node itself when it is a root. */
    public Integer getTenantId() {
        return tenantId == null ? id : tenantId;
    }

    public void setTenantId(Integer tenantId) {
        this.tenantId = tenantId;
    }
}
