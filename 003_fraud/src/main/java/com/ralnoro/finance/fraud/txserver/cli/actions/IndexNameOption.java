package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractOption;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Index name<br>
 * Required field to specify a particular index
 */

public class IndexNameOption extends AbstractOption {

    /**
     * The option is required. Either -n or --idx selects the index every action in this package
     * works on.
     */
    private static final String LONG_OPT = "idx";
    private static final String ARGNAME = "index name";
    private static final String DESCRIPTION = "[Option] required to access the correct index";
    private static final String SHORT_OPT = "n";


    @Override
    protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
        if (line.hasOption(LONG_OPT)) {
            String idxName = line.getOptionValue(LONG_OPT);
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
        builder.required();
        Option opt = builder.build();
        return options.addOption(opt);
    }
}
