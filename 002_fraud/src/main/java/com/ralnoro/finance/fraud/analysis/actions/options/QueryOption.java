/*
 * Declares the -q/--query option, which takes any number of values, and copies each value into the
 * action context as a query.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Queries, one per value; each value is one query.
 */
public class QueryOption extends AbstractOption {

    private static final String LONG_OPT = "query";
    private static final String SHORT_OPT = "q";
    private static final String DESCRIPTION = "[Option] the queries to run";

    @Override
    protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
        // Without the option the context comes back untouched; with it, each value goes to
        // addQuery in the order given, whether the values follow one -q or come from repeating it.
        if (line.hasOption(LONG_OPT)) {
            for (String query : line.getOptionValues(LONG_OPT)) {
                ctx.addQuery(query);
            }
        }
        return ctx;
    }

    @Override
    protected Options initOption(Options options) {
        Option.Builder builder = Option.builder(SHORT_OPT);
        builder.longOpt(LONG_OPT);
        builder.argName("queries");
        // hasArgs allows any number of values after the option, where hasArg would allow just one.
        builder.hasArgs();
        builder.desc(DESCRIPTION);
        return options.addOption(builder.build());
    }
}
