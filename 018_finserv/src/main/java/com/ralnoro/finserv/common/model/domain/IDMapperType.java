package com.ralnoro.finserv.common.model.domain;

/**
 * A row that maps a parent's id to a child's id.
 */
public class IDMapperType {
    private Long primaryId;
    private Long secondaryId;

    public Long getPrimaryId() {
        return primaryId;
    }

    public void setPrimaryId(final Long primaryId) {
        this.primaryId = primaryId;
    }

    public Long getSecondaryId() {
        return secondaryId;
    }

    public void setSecondaryId(final Long secondaryId) {
        this.secondaryId = secondaryId;
    }
}
