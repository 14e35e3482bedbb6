package com.ralnoro.finserv.common.model.domain;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

/**
 * The segment types, loaded through the DAO, by name.
 */
public class SegmentTypeModel extends NamedMessageTypeModel<SegmentType> {
    public SegmentTypeModel(final DAO dao, final TypeModel model) {
        super(dao, model, "getAllSegmentTypes", SegmentType.class);
    }
}
