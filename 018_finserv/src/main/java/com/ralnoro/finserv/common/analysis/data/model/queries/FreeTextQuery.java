/*
 * Query node carrying a piece of free text and a flag saying whether wildcards are allowed; accept
 * hands the node to a QueryVisitor, so each visitor decides how to render it.
 */
package com.ralnoro.finserv.common.analysis.data.model.queries;

public final class FreeTextQuery extends Query {
    public static final String TYPE = "text";

    private String text;
    private boolean wildcardsEnabled;

    /**
     * Leaves text null and wildcardsEnabled false until the setters are called.
     */
    public FreeTextQuery() {}

    public FreeTextQuery(String text, boolean wildcardsEnabled) {
        this.text = text;
        this.wildcardsEnabled = wildcardsEnabled;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isWildcardsEnabled() {
        return wildcardsEnabled;
    }

    public void setWildcardsEnabled(boolean wildcardsEnabled) {
        this.wildcardsEnabled = wildcardsEnabled;
    }

    @Override
    public <T> T accept(QueryVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
