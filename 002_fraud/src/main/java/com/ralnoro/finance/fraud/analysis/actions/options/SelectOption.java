/*
 * Declares the -sel/--select option, which takes any number of values, and splits each value at
 * commas into one field list that it adds to the context.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * The fields to return: one comma-separated list per value, matched to the queries in order.
 */
public class SelectOption extends AbstractOption {

    private static final String LONG_OPT = "select";
    private static final String SHORT_OPT = "sel";
    private static final String DESCRIPTION = "[Option] the fields to return, comma separated, one list per query";

    @Override
    protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
        if (line.hasOption(LONG_OPT)) {
            // Each value becomes its own array, in order: -sel a,b c gives [a, b] and then [c];
            // split keeps spaces, so "a, b" yields " b", and it drops trailing empty parts, so
            // "a,b," yields [a, b].
            for (String fields : line.getOptionValues(LONG_OPT)) {
                ctx.addOutcomes(fields.split(","));
            }
        }
        return ctx;
    }

    @Override
    protected Options initOption(Options options) {
        Option.Builder builder = Option.builder(SHORT_OPT);
        builder.longOpt(LONG_OPT);
        builder.argName("fields");
        builder.hasArgs();
        builder.desc(DESCRIPTION);
        return options.addOption(builder.build());
    }
}
