package com.ralnoro.finserv.common.analysis.data.model;

/**
 * The root of a facet result: the documents searched, the most that matched in one field, and
 * the score ranges the index buckets scores by.
 */
public class RootFieldValuesTreeNode extends FieldValuesTreeNode {
    private int total;
    private int count;
    private double[] scoreRanges;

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
}
