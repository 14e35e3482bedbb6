package com.ralnoro.finserv.common.model.domain;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The component types, loaded through the DAO, by name.
 */
public class ComponentTypeModel extends MessageTypeModel<Long, String, ComponentType> {
    private static final String GET_ALL = "getAllComponentTypes";

    private Map<String, ComponentType> types;

    public ComponentTypeModel(final DAO dao, final TypeModel model) {
        super(dao, model);
    }

    @Override
    public ComponentType getByKey(final String name) {
        return types.get(name);
    }

    @Override
    public Collection<ComponentType> getAll() {
        return types.values();
    }

    @Override
    public Map<Long, ComponentType> init() {
        final List<ComponentType> list = getDao().getAll(GET_ALL, null, ComponentType.class);
        types = getTypeModel().getMessageTypeMapByBusinessKey(list);
        return getTypeModel().getMessageTypeMapById(list);
    }

    @Override
    public boolean isEmpty() {
        return types == null || types.isEmpty();
    }
}
