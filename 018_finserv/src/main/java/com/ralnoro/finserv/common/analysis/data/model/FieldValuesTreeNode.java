package com.ralnoro.finserv.common.analysis.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One value of a faceted field and how many documents hold it, under the node of its field.
 */
public class FieldValuesTreeNode {
    private final String name;
    private int size;
    private int subSize;
    private int percent;
    private final List<FieldValuesTreeNode> children = new ArrayList<FieldValuesTreeNode>();

    public FieldValuesTreeNode(String name, FieldValuesTreeNode parent) {
        this.name = name;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSubSize() {
        return subSize;
    }

    public void setSubSize(int subSize) {
        this.subSize = subSize;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * The size as a whole percentage of total; 0 when total is not positive.
     */
    public void setPercent(int total) {
        this.percent = total > 0 ? (int) (100L * size / total) : 0;
    }

    public List<FieldValuesTreeNode> getChildren() {
        return children;
    }
}
