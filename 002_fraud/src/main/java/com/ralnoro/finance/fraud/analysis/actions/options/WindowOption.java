/*
 * Declares the -w/--window option, which takes one value, and stores that value in the context as
 * the scope name.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * The scope (window) of the index that counts are limited to.
 */
public class WindowOption extends AbstractOption {

    private static final String LONG_OPT = "window";
    private static final String SHORT_OPT = "w";
    private static final String DESCRIPTION = "[Option] limit the counts to the scope of this name";

    @Override
    protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
        if (line.hasOption(LONG_OPT)) {
            // Without the option the context's scope is left as it is; the value is passed on as
            // written, with no trimming or check.
            ctx.setScope(line.getOptionValue(LONG_OPT));
        }
        return ctx;
    }

    @Override
    protected Options initOption(Options options) {
        Option.Builder builder = Option.builder(SHORT_OPT);
        builder.longOpt(LONG_OPT);
        builder.argName("scope name");
        builder.hasArg();
        builder.desc(DESCRIPTION);
        return options.addOption(builder.build());
    }
}
