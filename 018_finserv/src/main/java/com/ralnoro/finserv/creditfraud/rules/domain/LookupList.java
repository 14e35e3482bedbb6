package com.ralnoro.finserv.creditfraud.rules.domain;

/**
 * A lookup list of a business unit (a row of FCM_LOOKUP_LIST): rows of values that rules look
 * up, held in its contents table, whose columns are the list's fields.
 */
public class LookupList {

    /** Which lists a query answers. */
    public enum LookupListQueryType {
        ACTIVE
    }

    private Integer id;
    private String name;
    private String description;
    private Long businessUnitId;
    private String contentsTableName;
    private boolean active;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getBusinessUnitId() {
        return businessUnitId;
    }

    public void setBusinessUnitId(Long businessUnitId) {
        this.businessUnitId = businessUnitId;
    }

    public String getContentsTableName() {
        return contentsTableName;
    }

    public void setContentsTableName(String contentsTableName) {
        this.contentsTableName = contentsTableName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
