/*
 * Declares the -r/--risk flag, which takes no value, and sets the context's risk setting when the
 * flag is present.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Asks for the fraud counts beside the counts.
 */
public class RiskOption extends AbstractOption {

    private static final String LONG_OPT = "risk";
    private static final String SHORT_OPT = "r";
    private static final String DESCRIPTION = "[Option] also count the fraud transactions of each value";

    @Override
    protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
        if (line.hasOption(LONG_OPT)) {
            // The setting is passed as the text "true", not as a boolean; without the flag setRisk
            // is never called, so the context keeps what it already held.
            ctx.setRisk(Boolean.TRUE.toString());
        }
        return ctx;
    }

    @Override
    protected Options initOption(Options options) {
        // No hasArg call here, so the option takes no value and only its presence counts.
        Option.Builder builder = Option.builder(SHORT_OPT);
        builder.longOpt(LONG_OPT);
        builder.desc(DESCRIPTION);
        return options.addOption(builder.build());
    }
}
