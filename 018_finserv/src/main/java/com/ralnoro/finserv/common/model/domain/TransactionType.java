package com.ralnoro.finserv.common.model.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A kind of transaction, stored in its own table, made of components.
 */
public class TransactionType extends MessageType {
    private static final long serialVersionUID = 1L;

    private String dbTableName;
    private boolean stock;
    private final List<ComponentType> componentTypes = new ArrayList<ComponentType>();

    public String getDbTableName() {
        return dbTableName;
    }

    public void setDbTableName(final String dbTableName) {
        this.dbTableName = dbTableName;
    }

    /** Whether the type comes with the product rather than from a customer. */
    public boolean isStock() {
        return stock;
    }

    public void setStock(final boolean stock) {
        this.stock = stock;
    }

    public List<ComponentType> getComponentTypes() {
        return componentTypes;
    }

    public void addComponentType(final ComponentType componentType) {
        componentTypes.add(componentType);
    }
}
