package com.ralnoro.finserv.common.model.domain;

import java.io.Serializable;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * An element of the message structure (transaction, component, segment or field type), with the
 * element it belongs to.
 */
public class MessageType implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String displayName;
    private String description;
    private MessageType parent;

    public MessageType() {
    }

    public MessageType(final Long id, final String name, final MessageType parent) {
        this.id = id;
        this.name = name;
        setParent(parent);
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    /** The type that holds this one; not written out, as its children point back to it. */
    @JsonIgnore
    public MessageType getParent() {
        return parent;
    }

    /** Attaches this element to its parent, which then counts it among its children. */
    public void setParent(final MessageType parent) {
        this.parent = parent;
        if (parent != null) parent.addChild(this);
    }

    /** Called when a child is attached; elements that list their children keep it. */
    protected void addChild(final MessageType child) {
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        final MessageType other = (MessageType)o;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id=" + id + ", name=" + name + "]";
    }
}
