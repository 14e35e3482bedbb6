/*
 * Gathers enabled engine statistics into separate maps keyed by stat name: elapsed-time, count,
 * predicate and string stats, plus transaction table timings. Stats arrive through visit, which
 * converts each with toJMX and dispatches by runtime type to an add overload, or in bulk through
 * the map setters. Each map stays null until its first stat arrives. The legacy getters look up
 * fixed names from WellKnownName and report zero when the named stat is missing from its map.
 * toString prints sorted descriptions, one table of all stats including a computed per-thread TPS,
 * then transaction table summaries.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.UsedByFsm42M1WebApp;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Description: Contains mostly the... OSE stats.
 *
 * <p><b>THREAD SAFETY: NOT THREAD SAFE.</b>
 *
 */
@UsedByFsm42M1WebApp
public class OSEStats implements Serializable, Stat.Visitor
{ private static final long serialVersionUID = 1L;
  public long lastDeployedMilliTime; // == startup time
  public long startedMilliTime;
  /**
   * Defaults to construction time; getStatTimeInterval measures from lastStatsResetMilliTime up to
   * this value.
   */
  public long currentMilliTime; // calculated when stat is taken
  public long lastDeployMilliTime; // not used
  /**
   * Zero unless set, in which case getStatTimeInterval returns all of currentMilliTime.
   */
  public long lastStatsResetMilliTime;

  /**
   * Every map assigned by this class is a TreeMap, so iteration follows name order; null means no
   * stat of that kind was added.
   */
  private Map<String,ElapsedTimeStats> elapsedStats;
  private Map<String,CountStat> countStats;
  private Map<String,PredicateStats> predicateStats;
  /**
   * Left out of the main table in toString and printed after it, together with summaries.
   */
  private Map<String,ElapsedTimeStats> transactionTableStats;
  private Map<String,StringStat> stringStats;
  private final boolean includeDisabled = false;

  public OSEStats()
  { // Snapshot of the time at which the stats are taken.
    currentMilliTime = System.currentTimeMillis();
  }

  public long getStatMilliTime() { return currentMilliTime; }
  public void setStatMilliTime(long t) { currentMilliTime = t; }

  // Copies name -> description of every stat in the map.
  private void putAllDescriptions(Map<String,String> all,
                                  Map<String,? extends Stat> map)
  { if (null == map) return;
    // A stat whose name is already present replaces that entry's description, since all is keyed
    // by name.
    for (Stat stat : map.values())
      all.put(stat.name, stat.description);
  }

  /**
   * Merges descriptions from all five maps into the caller's sorted map, which may already hold
   * entries, so they come out in name order; if a name occurs in several maps, the last one merged
   * supplies the description (order: elapsed, count, predicate, transaction table, string).
   */
  private String getDescriptions(TreeMap<String,String> all)
  { putAllDescriptions(all, elapsedStats);
    putAllDescriptions(all, countStats);
    putAllDescriptions(all, predicateStats);
    putAllDescriptions(all, transactionTableStats);
    putAllDescriptions(all, stringStats);
    StringBuilder sb = new StringBuilder();
    StringBuilders.append(sb, all, "\n");
    return sb.toString();
  }


  // The values below are derived from the stat maps; their setters are no-ops.
  public long getStatTimeInterval() {
    // Example: reset at 4,000 ms and a snapshot at 10,000 ms give 6,000 ms.
    return currentMilliTime - lastStatsResetMilliTime;
  }

  public void setStatTimeInterval(long statTimeInterval) { }


  public long getNumTransProcessed() {
    // Sample count of the Run elapsed stat; getTransProcessTime reads the same stat's total
    // nanoseconds.
    ElapsedTimeStats s = elapsedStats.get(WellKnownName.ENGINE_RUN.name);
    return s == null? 0 : s.count();
  }
  public void setNumTransProcessed(long numTransProcessed) { }


  public long getMEHLookupTime() {
    ElapsedTimeStats s = elapsedStats.get(WellKnownName.MEH_FETCH.name);
    // Uses the bucket average, whereas getTransProcessTime and getSASProcessTime use totals.
    return s == null? 0 : s.bucketAverageNanos();
  }

  public void setMEHLookupTime(long mEHLookupTime) { }


  public long getTransProcessTime() {
    ElapsedTimeStats s = elapsedStats.get(WellKnownName.ENGINE_RUN.name);
    return s == null? 0 : s.totalNanos();
  }

  public void setTransProcessTime(long transProcessTime) { }


  public long getSASProcessTime() {
    ElapsedTimeStats s = elapsedStats.get(WellKnownName.SAS_SCORE.name);
    return s == null? 0 : s.totalNanos();
  }

  public void setSASProcessTime(long sASProcessTime) { }


  public long getSASWaitTime() {
    ElapsedTimeStats s = elapsedStats.get(WellKnownName.SAS_WAIT.name);
    return s == null? 0 : s.bucketAverageNanos();
  }

  public void setSASWaitTime(long sASWaitTime) { }


  public long getNumTransToSAS() {
    ElapsedTimeStats s = elapsedStats.get(WellKnownName.SAS_SCORE.name);
    return s == null? 0 : s.count();
  }

  public void setNumTransToSAS(long numTransToSAS) { }


  public long getNumTransFailed() {
    CountStat s = countStats.get(WellKnownName.FAILED.name);
    return s == null? 0 : s.getCount();
  }

  public void setNumTransFailed(long numTransFailed) { }


  public int getOseQueueDepth() {
    CountStat s = countStats.get(WellKnownName.ARD_QUEUE_DEPTH.name);
    return s == null? 0 : (int)s.getCount();
  }

  public void setOseQueueDepth(int oseQueueDepth) { }


  public long getStartTime() { return lastDeployedMilliTime; }

  public void setStartTime(long startTime)
  { this.lastDeployedMilliTime = startTime; }


  /**
   * Returns the stored start timestamp itself, not a duration computed from it.
   */
  public long getUpTime() { return startedMilliTime; }

  public void setUpTime(long upTime)
  { this.startedMilliTime = upTime; }

  /**
   * Description: Renders the stat descriptions followed by a table of all
   * stats and, if present, the transaction table stats.
   *
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();

    TreeMap<String,String> allDescriptions = new TreeMap<String,String>();

    // Wrap TPS so that we can give it a name & description
    long transProcessTime = null == elapsedStats ? 0 : getTransProcessTime();
    // Example: 500 transactions over 2,000,000,000 ns gives 500 / 2e9 * 1e9 = 250. The zero check
    // avoids dividing by zero, and a nonzero time implies elapsedStats is non-null here.
    long tps = transProcessTime == 0 ? 0 : (long)((double)getNumTransProcessed() / (double)transProcessTime * 1e9);
    // Wrapped as a CountStat only so it is described and printed like the other stats; it is never
    // added to countStats.
    CountStat tpsStat = new CountStat("General.ThreadTPS", "Average rate at which transactions are handled per thread.", tps);
    allDescriptions.put(tpsStat.name, tpsStat.description);

    builder.append(getDescriptions(allDescriptions));

    // One TreeMap interleaves all kinds in name order; a name found in more than one map keeps the
    // value from the last putAll.
    TreeMap<String,Stat> all = new TreeMap<String,Stat>();

    all.put(tpsStat.name, tpsStat);
    if (null != elapsedStats)
      all.putAll(elapsedStats);
    if (null != countStats)
      all.putAll(countStats);
    if (null != predicateStats)
      all.putAll(predicateStats);
    if (null != stringStats)
      all.putAll(stringStats);

    // The same PrintContext prints every table below.
    Stat.PrintContext ctx = new Stat.PrintContext();

    builder.append("\n");
    ctx.print(builder, all.values());

    if (null != transactionTableStats) {
      ArrayList<ElapsedTimeStats> v, x;
      {
        int sz = transactionTableStats.size();
        v = new ArrayList<ElapsedTimeStats>(sz);
        x = new ArrayList<ElapsedTimeStats>(sz);
      }
      // Names containing _VXX go to v and all others to x, so each table falls into exactly one
      // summary.
      for (ElapsedTimeStats stat : transactionTableStats.values())
        (stat.name.contains("_VXX") ? v : x).add(stat);
      // Add transaction table summary, even if empty.
      builder.append("\n");
      ctx.print(builder, Arrays.asList(
        ElapsedTimeStats.summary("Transaction Table Summary",
                                 "All transaction tables.", x),
        ElapsedTimeStats.summary("Transaction VXX Table Summary",
                                 "All transaction VXX tables.", v)));
      builder.append("\n");
      // x is reused: after the summaries it is refilled with every non-empty table stat, VXX or
      // not, for the detail table.
      x.clear();
      for (ElapsedTimeStats stat : transactionTableStats.values())
        if (!stat.isEmpty())
          x.add(stat);
      ctx.print(builder, x);
    }
    return builder.toString();
  }

  public void add(ElapsedTimeStats stat) {
    // Disabled stats are dropped; creating the map lazily keeps it null while no stat of this kind
    // exists.
    if (!stat.isEnabled()) return;
    if (null == elapsedStats)
      elapsedStats = new TreeMap<String,ElapsedTimeStats>();
    elapsedStats.put(stat.name, stat);
  }

  // Transaction table stats are kept apart from the other elapsed stats.
  public void addTransactionTableStats(ElapsedTimeStats stat) {
    if (!stat.isEnabled()) return;
    if (null == transactionTableStats)
      transactionTableStats = new TreeMap<String,ElapsedTimeStats>();
    transactionTableStats.put(stat.name, stat);
  }

  public void setTransactionTableStats(Map<String, ElapsedTimeStats> stats) {
    // A TreeMap argument is stored as the same object, so the caller's later changes show here;
    // any other map is copied into a new TreeMap to keep name order; null clears the field.
    transactionTableStats = (null == stats || stats instanceof TreeMap)
                          ? stats : new TreeMap<String,ElapsedTimeStats>(stats);
  }

  public Map<String,ElapsedTimeStats> getTransactionTableStats() {
    return transactionTableStats;
  }


  public void add(PredicateStats stat) {
    if (!stat.isEnabled()) return;
    if (null == predicateStats)
      predicateStats = new TreeMap<String,PredicateStats>();
    predicateStats.put(stat.name, stat);
  }

  public void setPredicateStats(Map<String, PredicateStats> stats) {
    predicateStats = (null == stats || stats instanceof TreeMap)
                   ? stats : new TreeMap<String,PredicateStats>(stats);
  }

  public Map<String,PredicateStats> getPredicateStats() {
    return predicateStats;
  }


  public void add(StringStat stat) {
    if (!stat.isEnabled()) return;
    if (null == stringStats)
      stringStats = new TreeMap<String,StringStat>();
    stringStats.put(stat.name, stat);
  }

  public void add(CountStat stat) {
    if (!stat.isEnabled()) return;
    if (null == countStats)
      countStats = new TreeMap<String,CountStat>();
    countStats.put(stat.name, stat);
  }

  public void setCountStats(Map<String,CountStat> stats) {
    countStats = (null == stats || stats instanceof TreeMap)
               ? stats : new TreeMap<String,CountStat>(stats);
  }


  public Map<String,StringStat> getStringStats() { return stringStats; }
  public void setStringStats(Map<String,StringStat> stats) {
    stringStats = (null == stats || stats instanceof TreeMap)
                 ? stats : new TreeMap<String,StringStat>(stats);
  }


  public Map<String,CountStat> getCountStats() { return countStats; }


  public void setElapsedStats(Map<String,ElapsedTimeStats> stats) {
    elapsedStats = (null == stats || stats instanceof TreeMap)
                 ? stats : new TreeMap<String,ElapsedTimeStats>(stats);
  }

  public Map<String,ElapsedTimeStats> getElapsedStats() {
    return elapsedStats;
  }


  // Names of the stats read by the getters above.
  public enum WellKnownName {
    MEH_FETCH("Run.MEH.Fetch"),
    SAS_SCORE("Run.SAS.Score"),
    SAS_RESOLVE("Run.SAS.Resolve"),
    SAS_WAIT("Run.SAS.Channel Contention"),
    ARD_QUEUE_DEPTH("Run.Waiting"),
    ENGINE_RUN("Run"), // equivalent of TransProcessTime
    FAILED("Run.Failed"); // equivalent of numTransactionsFailed
    /**
     * Matched against Stat.name, the key used in every stat map.
     */
    public final String name;
    WellKnownName(String name) { this.name = name; }
  }


  @Override
  public void visit(Stat stat) {
    // Null and disabled stats are skipped before conversion; each add overload checks isEnabled
    // again on the converted stat.
    if (null == stat) return;
    if (!stat.isEnabled()) return;
    // Dispatch goes by the converted stat's runtime type, and the first matching instanceof wins;
    // other types trip the assert only when assertions are enabled.
    stat = stat.toJMX();
    if (stat instanceof ElapsedTimeStats)
      add((ElapsedTimeStats)stat);
    else if (stat instanceof PredicateStats)
      add((PredicateStats)stat);
    else if (stat instanceof CountStat)
      add((CountStat)stat);
    else if (stat instanceof StringStat)
      add((StringStat)stat);
    else assert false : stat.getClass();
  }
}
