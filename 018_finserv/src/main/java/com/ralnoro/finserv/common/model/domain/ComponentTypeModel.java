package com.ralnoro.finserv.common.model.domain;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

/**
 * The component types, loaded through the DAO, by name.
 */
public class ComponentTypeModel extends NamedMessageTypeModel<ComponentType> {
    public ComponentTypeModel(final DAO dao, final TypeModel model) {
        super(dao, model, "getAllComponentTypes", ComponentType.class);
    }
}
