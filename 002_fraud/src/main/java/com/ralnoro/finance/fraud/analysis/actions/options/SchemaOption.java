/*
 * Declares the -sc/--schema option, which takes exactly one value, and stores that value in the
 * context as the schema name.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * The schema the index belongs to.
 */
public class SchemaOption extends AbstractOption {

    private static final String LONG_OPT = "schema";
    private static final String SHORT_OPT = "sc";
    private static final String DESCRIPTION = "[Option] the schema of the index; the default one when not given";

    @Override
    protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
        // When the option is absent setSchemaName is not called, so the context keeps its own
        // default; getOptionValue returns the option's first value, passed on as written.
        if (line.hasOption(LONG_OPT)) {
            ctx.setSchemaName(line.getOptionValue(LONG_OPT));
        }
        return ctx;
    }

    @Override
    protected Options initOption(Options options) {
        Option.Builder builder = Option.builder(SHORT_OPT);
        builder.longOpt(LONG_OPT);
        builder.argName("schema name");
        // hasArg makes the option require one value, so a bare -sc fails at parsing.
        builder.hasArg();
        builder.desc(DESCRIPTION);
        return options.addOption(builder.build());
    }
}
