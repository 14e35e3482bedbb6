package com.ralnoro.finserv.common.model.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A segment of a message: its length, the components it belongs to and its fields.
 */
public class SegmentType extends MessageType {
    private static final long serialVersionUID = 1L;

    private Short length;
    private final List<ComponentType> componentTypes = new ArrayList<ComponentType>();
    private final List<FieldType> fieldTypes = new ArrayList<FieldType>();

    public Short getLength() {
        return length;
    }

    public void setLength(final Short length) {
        this.length = length;
    }

    public List<ComponentType> getComponentTypes() {
        return componentTypes;
    }

    /** The segment belongs to the component, and the component then holds the segment. */
    public void addComponentType(final ComponentType componentType) {
        componentTypes.add(componentType);
        componentType.getSegments().add(this);
    }

    public List<FieldType> getAllFieldTypes() {
        return fieldTypes;
    }

    @Override
    protected void addChild(final MessageType child) {
        if (child instanceof FieldType) fieldTypes.add((FieldType)child);
    }
}
