package com.ralnoro.finance.fraud.txserver.plugins;

import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndexType;

/**
 * A plug-in of the Lucene back end, named in plugins.txt: it registers its own fields, and adds
 * its scopes to an index once the index is primed.
 */
public interface IPlugin {

	void onRegisterFields(LuceneIndexType type);

	void onPrime(FacetIndexDAO dao, LuceneIndex idx) throws Exception;
}
