package com.ralnoro.finserv.common.analysis.data.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The root of a facet result: the documents searched, the most that matched in one field, and
 * the score ranges the index buckets scores by, and the keys of the documents found.
 */
public class RootFieldValuesTreeNode extends FieldValuesTreeNode {
    private int total;
    private int count;
    private double[] scoreRanges;
    private final List<Map<String, String>> items = new ArrayList<Map<String, String>>();

    public RootFieldValuesTreeNode() {
        super(null, null);
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double[] getScoreRanges() {
        return scoreRanges;
    }

    public void setScoreRanges(double[] scoreRanges) {
        this.scoreRanges = scoreRanges;
    }

    public List<Map<String, String>> getItems() {
        return items;
    }

    public void addItem(Map<String, String> item) {
        items.add(item);
    }
}
