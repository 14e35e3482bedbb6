package com.ralnoro.finance.fraud.analysis.grules;

import com.ralnoro.finance.fraud.analysis.cron.SpringCron;

import org.springframework.scheduling.annotation.Scheduled;

/**
 * Spring-scheduled wrapper that periodically triggers the held `TaxoIndexActionCron` action using
 * a configurable cron expression.
 */
public class TaxoIndexActionSpringCron extends SpringCron<TaxoIndexActionCron> {

    @Override
    @Scheduled(cron = "${index.cron.expression.txt}")
    public void run() {
        super.runAction();
    }

}
