package com.ralnoro.finserv.common.model.domain;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Copies of message types, kept apart from the model: adding a type equal to one already held
 * replaces it, after {@link #beforeAdd} has carried over what the new one should keep.
 */
public abstract class MessageTypeDetachedCollection<T extends MessageType> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    protected MessageTypeDetachedCollection() {
    }

    protected MessageTypeDetachedCollection(final Collection<T> c) {
        addAll(c);
    }

    protected MessageTypeDetachedCollection(final int initialCapacity) {
        super(initialCapacity);
    }

    protected abstract void beforeAdd(T newType, T oldType);

    @Override
    public boolean add(final T t) {
        final int i = indexOf(t);
        if (i < 0) return super.add(t);
        beforeAdd(t, get(i));
        set(i, t);
        return true;
    }

    @Override
    public boolean addAll(final Collection<? extends T> c) {
        for (final T t : c) add(t);
        return !c.isEmpty();
    }
}
