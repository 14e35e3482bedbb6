/*
 * Loads every type of one kind with a single DAO statement in init, keeps them in a map by name
 * for getByKey and getAll, and returns the map by id to init's caller.
 */
package com.ralnoro.finserv.common.model.domain;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Message types loaded through the DAO by one statement, found by name.
 */
abstract class NamedMessageTypeModel<T extends MessageType> extends MessageTypeModel<Long, String, T> {
    private final String statement;
    private final Class<T> type;
    /**
     * Null until init has run, so getByKey and getAll need init first; isEmpty treats null as
     * empty.
     */
    private Map<String, T> types;

    NamedMessageTypeModel(final DAO dao, final TypeModel model, final String statement, final Class<T> type) {
        super(dao, model);
        this.statement = statement;
        this.type = type;
    }

    @Override
    public T getByKey(final String name) {
        return types.get(name);
    }

    @Override
    public Collection<T> getAll() {
        // A view of the current name map; after another init it still shows the previous map's
        // types, since init replaces the map.
        return types.values();
    }

    @Override
    public Map<Long, T> init() {
        final List<T> list = getDao().getAll(statement, null, type);
        types = getTypeModel().getMessageTypeMapByBusinessKey(list);
        return getTypeModel().getMessageTypeMapById(list);
    }

    @Override
    public boolean isEmpty() {
        return types == null || types.isEmpty();
    }
}
