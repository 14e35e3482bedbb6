/*
 * Registers the -l/--limit option and passes its raw text into the ActionContext together with a
 * default limit of 100.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Limit option<br>
 */
public class LimitOption extends AbstractOption {

    private static final String LONG_OPT = "limit";
    private static final String ARGNAME = "Limit the results";
    private static final String DESCRIPTION = "[Option] limit the results";
    private static final String SHORT_OPT = "l";
    /**
     * Handed to ActionContext.setLimit along with the option text; the conversion from text to a
     * number happens there, not here.
     */
    private static final int DEFAULT_LIMIT_VALUE = 100;




    @Override
    protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
        // Without the option the context is returned unchanged, so whatever limit it already holds
        // stays.
        if (line.hasOption(LONG_OPT)) {
            String limit = line.getOptionValue(LONG_OPT);
            ctx.setLimit(limit, DEFAULT_LIMIT_VALUE);

        }
        return ctx;
    }


    @Override
    protected Options initOption(Options options) {
        Option.Builder builder = Option.builder(SHORT_OPT);
        builder.longOpt(LONG_OPT);
        builder.argName(ARGNAME);
        builder.hasArgs();
        builder.desc(DESCRIPTION);
        Option opt = builder.build();
        return options.addOption(opt);
    }
}
