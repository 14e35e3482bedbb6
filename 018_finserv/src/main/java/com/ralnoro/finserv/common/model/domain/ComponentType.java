/*
 * Adds a category and a segment list to a message type; SegmentType.addComponentType fills the
 * list, so both sides record the link.
 */
package com.ralnoro.finserv.common.model.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of a transaction, in a category, made of segments.
 */
public class ComponentType extends MessageType {
    private static final long serialVersionUID = 1L;

    private String category;
    private final List<SegmentType> segments = new ArrayList<SegmentType>();

    public String getCategory() {
        return category;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    /**
     * Returns the held list itself, so changes made through it change this component.
     */
    public List<SegmentType> getSegments() {
        return segments;
    }
}
