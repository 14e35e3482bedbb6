/*
 * Registers the -n/--idx command-line option and copies its parsed value into the action context
 * as the index name. initOption must add the option to the parser's Options before updateContext
 * can find it in a parsed line.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Index name<br>
 * Specifies a particular index
 */

public class IndexNameOption extends AbstractOption {

    /**
     * Either -n or --idx selects the index every action in this package
     * works on.
     */
    private static final String LONG_OPT = "idx";
    private static final String ARGNAME = "index name";
    private static final String DESCRIPTION = "[Option] the index to access";
    private static final String SHORT_OPT = "n";


    @Override
    protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
        if (line.hasOption(LONG_OPT)) {
            // Only the first value is read, even though hasArgs lets several follow the option.
            String idxName = line.getOptionValue(LONG_OPT);
            // An explicit name wins over the table-name default from DBTablesOption in either call
            // order, since that option only fills a null index name.
            ctx.setIndexName(idxName);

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
