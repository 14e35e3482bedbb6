/*
 * Command-line tool that asks an OSEMXBean for statistics and prints the result's toString to
 * standard output. parseArguments fills the regex, flags and includeNullStats fields, and
 * run(OSEMXBean) passes them to getStats.
 */
package com.ralnoro.finance.fraud.engine.tools;

import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.util.JmxTool;

import java.util.List;

public class DumpStats extends JmxTool {
    private String regex = ".*";
    private int flags = 2;
    private boolean includeNullStats = false;

    public static void main(String... args) {
        new DumpStats(args).run();
    }

    private DumpStats(String... args) {
        super(args);
    }

    @Override
    protected void parseArguments(List<String> args) {
        super.parseArguments(args);
        // Whatever remains after the base parsing, the first argument is always the regex, even if
        // it is a number or "true".
        if (args.size() > 0) {
            regex = args.remove(0);
        }
        for (String arg : args) {
            try {
                // Each later integer sets flags and the last one wins, so "x 3 7" gives 7.
                flags = Integer.parseInt(arg);
                continue;
            }
            catch (NumberFormatException e) {}
            // Other non-integers are ignored, and nothing can switch this back off.
            if (arg.equalsIgnoreCase("true"))
                includeNullStats = true;
        }
    }

    @Override
    protected void run(OSEMXBean mxBean) {
        OSEStats stats = mxBean.getStats(regex, flags, includeNullStats);
        System.out.println(stats.toString());
    }
}
