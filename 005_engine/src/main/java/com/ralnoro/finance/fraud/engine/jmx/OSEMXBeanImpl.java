/*
 * Serves the engine's management operations over JMX. getStats filters the engine's statistics by
 * name and emptiness into a fresh OSEStats stamped with the engine's time fields, and the MEH
 * methods pass straight through to the engine.
 */
package com.ralnoro.finance.fraud.engine.jmx;

import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;

import java.util.regex.Pattern;

import javax.management.StandardMBean;

/**
 * The engine's management bean. Its statistics travel as serialized {@link OSEStats}, so it is
 * registered as a standard MBean.
 */
public class OSEMXBeanImpl extends StandardMBean implements OSEMXBean {
    private final OSE ose;

    public OSEMXBeanImpl(final OSE ose) {
        // False registers a standard MBean, not an MXBean, so OSEStats is returned as a serialized
        // object rather than converted to open types.
        super(OSEMXBean.class, false);
        this.ose = ose;
    }

    @Override
    public OSEStats getStats(final String regex, final int flags, final boolean includeNull) {
        // An invalid regex throws PatternSyntaxException to the JMX caller.
        final Pattern pattern = Pattern.compile(regex, flags);
        final OSEStats rv = ose.stats.getClientStats();
        final OSEStats matching = new OSEStats();
        // The three times are copied from the engine's client stats; the statistics themselves
        // come from the visit below.
        matching.startedMilliTime = rv.startedMilliTime;
        matching.lastDeployedMilliTime = rv.lastDeployedMilliTime;
        matching.lastStatsResetMilliTime = rv.lastStatsResetMilliTime;
        ose.accept(new Stat.Visitor() {
            @Override
            public void visit(final Stat stat) {
                // matches() needs the whole name to match: "Run.*" takes "Run.MEH.Fetch" but "MEH"
                // does not; with includeNull false, empty stats are skipped.
                if (stat != null && pattern.matcher(stat.name).matches() && (includeNull || !stat.isEmpty())) matching.visit(stat);
            }
        });
        return matching;
    }

    @Override
    public void exportMEHData(final String directory) {
        ose.exportMEHData(directory);
    }

    @Override
    public void importMEHData(final String directory) {
        ose.importMEHData(directory);
    }

    @Override
    public int purgeMEH(final String arguments) {
        return ose.purgeMEH(arguments);
    }
}
