/*
 * Spring-scheduled job that runs its FGAIngestAction on the cron expression taken from the
 * fga.index.cron.expression.txt property.
 */
package com.ralnoro.finance.fraud.analysis.features;

import com.ralnoro.finance.fraud.analysis.cron.SpringCron;
import com.ralnoro.finance.fraud.analysis.features.actions.FGAIngestAction;

import org.springframework.scheduling.annotation.Scheduled;

public class FGAIngestCron extends SpringCron<FGAIngestAction> {
	
	@Override
	@Scheduled(cron="${fga.index.cron.expression.txt}")
	public void run(){
		super.runAction();
	}
}
