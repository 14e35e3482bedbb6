package com.ralnoro.finserv.common.analysis.data.model.queries;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A query as the parameters of a search URI: "q=..." in Lucene syntax; null when there is no
 * text.
 */
public class URIQueryGenerator implements QueryVisitor<String> {

    @Override
    public String visit(FreeTextQuery query) {
        if (query.getText() == null) {
            return null;
        }
        try {
            return "q=" + URLEncoder.encode(query.getText(), "UTF-8") + "&analyze_wildcard=" + query.isWildcardsEnabled();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
