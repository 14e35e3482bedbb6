/*
 * Collects the Stats reachable from the OSE whose names pass a regex filter and logs them through
 * log4j, from run or from execute. Each pass visits the OSE with a new Collector carrying the
 * previous filter and keeps it as last. Unless cumulative is set, stats are reported relative to
 * that previous snapshot. log is synchronized because both entry points share sb, printContext and
 * last.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogStatistics extends Action implements Runnable {
	
	private final Stat.PrintContext printContext = new Stat.PrintContext();
	
	private final StringBuilder sb = new StringBuilder();
	private Logger logger;
	/**
	 * setRegex and setExclude change this first Collector in place, and each pass copies its
	 * settings forward.
	 */
	private Collector last = new Collector(Pattern.compile(".*"), false);
	private Level logLevel = Level.INFO;
	// cumulative means keep adding
	// to previous numbers
	private boolean cumulative = false;
	private OSE ose;

	public LogStatistics() {
		this.logger = Logger.getLogger(LogStatistics.class);
	}

	public void setPrintBucketCount(boolean b) {
		printContext.printBucketCount = b;
	}

	public void setPrintBucketPercent(boolean b) {
		printContext.printBucketPercent = b;
	}

	public void setPrintEmpty(boolean b) {
		printContext.printEmpty = b;
	}

	public void setCumulative(boolean b) {
		this.cumulative = b;
	}

	public void setExclude(boolean b) {
		last.exclude = b;
	}

	public void setLogLevel(Level level) {
		this.logLevel = level;
	}

	public void setOse(OSE ose) {
		this.ose = ose;
	}

	@Override public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		// This replaces any OSE given through setOse.
		this.ose = ((ServerContext) ctx).ose;
	}

	@Override public void run() {
		log();
	}

	private synchronized void log() {
		// While skipped, last is not replaced, so the next delta spans back to the last logged
		// snapshot.
		if (ose.isInitializationComplete() && logger.isEnabledFor(logLevel)) {
			Collector prev = last;
			Collector c = new Collector(prev.pattern, prev.exclude);
			ose.accept(c);
			last = c;
			
			Stat[] stats = new Stat[c.statsByName.size()];
			c.statsByName.values().toArray(stats);
			if (!cumulative) {
				HashMap<String,Stat> prevStats = prev.statsByName;
				for (int s = 0, e = stats.length; s < e; s++) {
					Stat crntStat = stats[s];
					Stat prevStat = prevStats.get(crntStat.name);
					if (null != prevStat) {
						// Stats with a previous snapshot are replaced by remove(prevStat); stats
						// seen for the first time are reported unchanged.
						stats[s] = crntStat.remove(prevStat);
					}
				}
			}
			
			Arrays.sort(stats);
			List<Stat> list = Arrays.asList(stats);
			sb.setLength(0);
			if (!cumulative) {
				printContext.totals = c.statsByName;
			}
			try { printContext.print(sb, list); }
			finally {
				// totals is cleared even if printing throws, so no snapshot stays attached between
				// passes.
				printContext.totals = null;
			}
			if (sb.length() > 0) {
				logger.log(logLevel, sb);
			}
		}

	}

	public void setRegex(String regex) {
		last.pattern = Pattern.compile(regex);
	}

	public void setLoggerName(String name) {
		logger = Logger.getLogger(name);
	}

	@Override public void execute(Transaction txn) {
		log();
	}

	private static class Collector implements Stat.Visitor {
		final HashMap<String,Stat> statsByName;
		Pattern pattern;
		boolean exclude;
		
		public Collector(Pattern pattern, boolean exclude) {
			this.pattern = pattern;
			this.exclude = exclude;
			this.statsByName = new HashMap<>(100);
		}
		
		@Override public void visit(Stat stat) {
			Matcher m = pattern.matcher(stat.name);
			// XOR flips the filter: exclude false keeps matching names, exclude true keeps the
			// rest. A name visited twice keeps its last toJMX() snapshot.
			if (exclude ^ m.matches()) {
				statsByName.put(stat.name, stat.toJMX());
			}
		}
	}

}
