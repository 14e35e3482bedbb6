package com.ralnoro.finserv.common.model.domain;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The segment types, loaded through the DAO, by name.
 */
public class SegmentTypeModel extends MessageTypeModel<Long, String, SegmentType> {
    private static final String GET_ALL = "getAllSegmentTypes";

    private Map<String, SegmentType> types;

    public SegmentTypeModel(final DAO dao, final TypeModel model) {
        super(dao, model);
    }

    @Override
    public SegmentType getByKey(final String name) {
        return types.get(name);
    }

    @Override
    public Collection<SegmentType> getAll() {
        return types.values();
    }

    @Override
    public Map<Long, SegmentType> init() {
        final List<SegmentType> list = getDao().getAll(GET_ALL, null, SegmentType.class);
        types = getTypeModel().getMessageTypeMapByBusinessKey(list);
        return getTypeModel().getMessageTypeMapById(list);
    }

    @Override
    public boolean isEmpty() {
        return types == null || types.isEmpty();
    }
}
