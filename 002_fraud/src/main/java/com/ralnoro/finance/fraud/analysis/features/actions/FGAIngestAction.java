package com.ralnoro.finance.fraud.analysis.features.actions;

import com.ralnoro.finance.fraud.analysis.elasticsearch.actions.ESIngestAction;
import com.ralnoro.finance.fraud.analysis.features.FGAConfiguration;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.File;
import java.util.Collection;

/**
 * Ingests the transaction tables into the feature indices of the embedded node, as the explore
 * ingest does into its cluster.
 */
public class FGAIngestAction extends ESIngestAction<FGAConfiguration> {

	public FGAIngestAction(IndexSessionFactory factory, Application app, FGAConfiguration cfg,
			Collection<TransactionType> transactionTypes, File stateFile) {
		super(factory, app, cfg, transactionTypes, stateFile);
	}
}
