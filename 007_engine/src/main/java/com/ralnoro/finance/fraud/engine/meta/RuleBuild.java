/*
 * Maps rule slot numbers (1 to 3000) to the RuleInfo objects of one build, with per-slot counters
 * for alerts raised and actions fired. Counters come from soft-valued caches keyed by rule, so a
 * later build can get the same counter object for an equal rule while it is still reachable. One
 * constructor builds from a rule collection and attaches each alert rule's queue, dropping rules
 * whose queue is missing. The other copies a previous build and re-resolves the queues. RuleFired
 * scans one region of a transaction's RRF bitmap and passes each set bit's rule to ruleFired.
 */
package com.ralnoro.finance.fraud.engine.meta;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ralnoro.finance.fraud.engine.MetadataService;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public class RuleBuild implements Stat.Visitable {
   private static final Logger logger = Logger.getLogger(RuleBuild.class);

   /**
    * Slots are 1-based, one bit each of a 375-byte region (1 to 3000), so every slot table has
    * 3001 entries.
    */
   private static final int slotLimit = 3001;
   
   /**
    * Names over 32 characters become their first 29 plus "...", so the result is always at most 32
    * long.
    */
   private static String trimRuleName(final String nm) {
      return nm.length()<=32 ? nm : nm.substring(0, 29) + "...";
   }

   /**
    * getUnchecked loads on a miss. Soft values let the collector drop a counter under memory
    * pressure, after which a new zeroed counter is built.
    */
   private static final LoadingCache<RuleInfo.AlertRule,CountStatistic> alertFiredStatsCache = CacheBuilder.newBuilder().softValues().build(new CacheLoader<RuleInfo.AlertRule,CountStatistic>() {
            @Override
            public CountStatistic load(final RuleInfo.AlertRule key) throws Exception {
               // For example, type "Auth", id 12, version 3 and name "X" give "AuthRule.12.3 Alert
               // [X]".
               final String nm = key.rule_type_name+"Rule."+key.rule_id+"."+key.rule_version_nbr+" Alert ["+trimRuleName(key.rule_name)+"]";
               return new CountStatistic(nm);
            }
         });
   
   /**
    * Covers every rule kind and is labelled "Fired" instead of "Alert".
    */
   private static final LoadingCache<RuleInfo,CountStatistic> actionFiredStatsCache = CacheBuilder.newBuilder().softValues().build(new CacheLoader<RuleInfo,CountStatistic>() {
            @Override
            public CountStatistic load(final RuleInfo key) throws Exception {
               final String nm = key.rule_type_name+"Rule."+key.rule_id+"."+key.rule_version_nbr+" Fired ["+trimRuleName(key.rule_name)+"]";
               return new CountStatistic(nm);
            }
         });

   public final long build_id;
   /**
    * Indexed by slot_id; a null entry means the slot has no rule.
    */
   private final RuleInfo[] ruleBySlot;
   public final CountStatistic[] alertFiredBySlot;
   public final CountStatistic[] actionFiredBySlot;
   
   /**
    * Copies a previous build, re-resolving the queues of its alert rules.
    */
   public RuleBuild(final RuleBuild prev, final MetadataService.QueueData queueData) {
      this.build_id = prev.build_id;
      // The array is cloned so that emptying a slot here leaves prev unchanged. The counter arrays
      // are shared, so counts carry over between the two builds.
      this.ruleBySlot = prev.ruleBySlot.clone();
      this.actionFiredBySlot = prev.actionFiredBySlot;
      this.alertFiredBySlot = prev.alertFiredBySlot;
      
      final int e = ruleBySlot.length;
      for (int i=0; i<e; i++) {
         RuleInfo r = ruleBySlot[i];
         if (r!=null) {
            // Each rule is cloned before ruleBuild and queue are set, so prev's rule objects keep
            // their own values.
            r = (RuleInfo)r.clone();
            r.ruleBuild = this;
            if (r instanceof RuleInfo.AlertRule) {
               final RuleInfo.AlertRule ar = (RuleInfo.AlertRule)r;
               ar.queue = queueData.queues.get(ar.queue_id);
               if (ar.queue==null) {
                  missingQueue(ar);
                  // An alert rule whose queue has vanished is removed, and getRuleBySlot then
                  // reports that slot as empty.
                  ruleBySlot[i] = null;
                  continue;
               } else if (ar.queue.logical_del_ind) {
                  deletedQueue(ar);
               }
            }
            ruleBySlot[i] = r;
         }
      }
   }

   private static void deletedQueue(final RuleInfo.AlertRule r) {
      if (logger.isInfoEnabled()) {
         logger.info(r + " now refers to deleted " + r.queue);
      }
   }
   
   private static void missingQueue(final RuleInfo.AlertRule r) {
      logger.error("ignoring " + r + " because it uses non-existent queue_id " + r.queue_id);
   }
   
   /**
    * Builds the slot tables from the given rules.
    */
   public RuleBuild(final long buildId, final Collection<RuleInfo> rules, final MetadataService.QueueData queueData) {
      build_id = buildId;
      // Counts rules per rule_type_name, only for the summary log.
      final HashMap<String,AtomicInteger> cnts = new HashMap<String,AtomicInteger>();
      ruleBySlot = new RuleInfo[slotLimit];
      alertFiredBySlot = new CountStatistic[slotLimit];
      actionFiredBySlot = new CountStatistic[slotLimit];
      // Each slot_id must lie in 0..3000 or the array store throws. When two rules share a slot,
      // the later one overwrites the earlier.
      for (final RuleInfo rule : rules) {
         if (rule instanceof RuleInfo.AlertRule) {
            final RuleInfo.AlertRule arule = (RuleInfo.AlertRule)rule;
            arule.queue = queueData.queues.get(arule.queue_id);
            if (arule.queue==null) {
               missingQueue(arule);
               // A rule with a missing queue is skipped entirely: it is not counted and gets no
               // slot or counters.
               continue;
            } else if (arule.queue.logical_del_ind) {
               deletedQueue(arule);
            }
            alertFiredBySlot[rule.slot_id] = alertFiredStatsCache.getUnchecked(arule);
         }
         AtomicInteger cnt = cnts.get(rule.rule_type_name);
         if (cnt==null) {
            cnt = new AtomicInteger();
            cnts.put(rule.rule_type_name, cnt);
         }
         cnt.incrementAndGet();
         
         // Unlike the copy constructor, this sets ruleBuild on the caller's own RuleInfo objects.
         rule.ruleBuild = this;
         ruleBySlot[rule.slot_id] = rule;
         actionFiredBySlot[rule.slot_id] = actionFiredStatsCache.getUnchecked(rule);
      }
      final StringBuilder sb = new StringBuilder("["+buildId+"] defined with");
      if (cnts.isEmpty()) {
         sb.append(" 0 rules");
      } else {
         // Uses default-locale grouping; for example, 1200 rules of type "Alert" log as "[7]
         // defined with 1,200 Alert Rules". The order of types follows HashMap iteration.
         final NumberFormat f = NumberFormat.getIntegerInstance();
         for (final Map.Entry<String, AtomicInteger> e : cnts.entrySet()) {
            sb.append(' ').append(f.format(e.getValue().get()));
            sb.append(' ').append(e.getKey()).append(" Rules");
         }
      }
      logger.info(sb);
   }

   @CheckForNull
   public RuleInfo getRuleBySlot(final int slot) {
      // Logs and returns null for an empty slot; an index outside 0..3000 throws.
      final RuleInfo rv = ruleBySlot[slot];
      if (rv==null) {
         logger.error("Build " + build_id + " has no rule defined for slot " + slot);
      }
      return rv;
   }

   public static abstract class RuleFired {
      // Visits the rules whose flags are set in the transaction's Rule Result Flags (RRF) segment.
      
      private static final int REGION_LENGTH = 375;
      private static final byte[] RRF_BITMASK = new byte[] { (byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
      
      /**
       * offset is 8 plus the region start; for ALERT that is 8 + 750 = 758, and its region covers
       * bytes 758 to 1132.
       */
      public static enum Type {
         ANY(0),
         USER_VARIABLE(REGION_LENGTH),
         ALERT(REGION_LENGTH * 2),
         TRIPWIRE(REGION_LENGTH * 4);
         
         final int offset;
         Type(final int _offset) {
            offset = 8 + _offset; // regions start after the first 8 bytes
         }    
      }

      protected RuleFired() {}
      
      protected abstract void ruleFired(ServerTransaction txn, RuleInfo rule);

      // interrogates the RRF bitmap
      public void visitFiredRules(final ServerTransaction txn, final Type type) {
         // The segment must hold at least type.offset + 375 bytes, or indexing throws.
         final byte[] rrf = txn.getSegment(SegmentType.RRF);
         final RuleBuild rb = txn.alertService.metadataView.getRuleBuild(txn);
         int b = type.offset;
         final int e = b + REGION_LENGTH;
         for (; b<e; b++) {
            final int bite = rrf[b];
            if (bite!=0) {
               // beg is 8 times the byte's index within the region; byte index 2 gives beg 16.
               final int beg = (b - type.offset) << 3;
               for (int bb=0; bb<RRF_BITMASK.length; bb++) {
                  final int val = RRF_BITMASK[bb] & bite; // not FIRED if 0
                  if (val!=0) {
                     // With beg 16 and mask index 3, the slot is 20. The last byte (index 374)
                     // with mask index 7 gives slot 3000, the table's top entry.
                     final int slot = beg + bb + 1; // slot numbers are 1-based
                     final RuleInfo rule = rb.getRuleBySlot(slot); // get Rule from slot
                     // Empty slots have already been logged by getRuleBySlot and are skipped here.
                     if (rule != null) {
                        ruleFired(txn, rule);
                     }
                  }
               }
            }
         }
      }
   }

   @Override
   public String toString() {
      return "build " + build_id;
   }

   @Override
   public void accept(final Stat.Visitor visitor) {
      // Both arrays contain null entries for slots that have no rule or no alert.
      visitor.visit(actionFiredBySlot);
      visitor.visit(alertFiredBySlot);
   }
}
