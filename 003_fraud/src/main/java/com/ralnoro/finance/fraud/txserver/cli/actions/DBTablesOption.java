package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractOption;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * DBTable name list specified <br>
 * This is a required field
 */
public class DBTablesOption extends AbstractOption {

    /**
     * The option is required, so parsing fails without -dbts/--dbtables.
     */
    private static final String DBTABLES = "dbtables";
    private static final String ARGNAME = "database table names";
    private static final String DESCRIPTION = "index the table name";
    private static final String DBTS = "dbts";


    @Override
    protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
        // The first value given is stored as the context's db type. IndexAction later reads it as
        // the table to load.
        if (line.hasOption(DBTABLES)) {
            String dbtable = line.getOptionValue(DBTABLES);
            ctx.setDbType(dbtable);

        }
        return ctx;
    }

    @Override
    protected Options initOption(Options options) {
        Option.Builder builder = Option.builder(DBTS);
        builder.longOpt(DBTABLES);
        builder.argName(ARGNAME);
        // Several values may follow the option on the command line.
        builder.hasArgs();
        builder.desc(DESCRIPTION);
        builder.required();
        Option opt = builder.build();
        return options.addOption(opt);
    }

}
