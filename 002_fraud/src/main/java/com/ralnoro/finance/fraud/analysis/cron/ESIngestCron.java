package com.ralnoro.finance.fraud.analysis.cron;

import com.ralnoro.finance.fraud.analysis.elasticsearch.actions.ESIngestAction;

import org.springframework.scheduling.annotation.Scheduled;

/**
 * Runs the explore ingest that ESIndexServer hands it, on explore.index.cron.expression.txt.
 */
@SuppressWarnings("rawtypes")
public class ESIngestCron extends SpringCron<ESIngestAction> {

	@Override
	@Scheduled(cron = "${explore.index.cron.expression.txt}")
	public void run() {
		super.runAction();
	}
}
