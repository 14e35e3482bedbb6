/*
 * Registers the -dbts/--dbtables command-line option and copies its value into the ActionContext
 * as the database type, also using it as the index name when none is set yet.
 */
package com.ralnoro.finance.fraud.analysis.actions.options;

import com.ralnoro.finance.fraud.analysis.actions.AbstractOption;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * DBTable name list specified <br>
 * An index not named otherwise takes the table's name
 */
public class DBTablesOption extends AbstractOption {

    private static final String DBTABLES = "dbtables";
    private static final String ARGNAME = "database table names";
    private static final String DESCRIPTION = "index the table name";
    private static final String DBTS = "dbts";


    @Override
    protected ActionContext updateContext(ActionContext ctx, CommandLine line) {
        if (line.hasOption(DBTABLES)) {
            // getOptionValue returns only the first value, so when several table names are given
            // (hasArgs allows that), only the first one is stored.
            String dbtable = line.getOptionValue(DBTABLES);
            ctx.setDbType(dbtable);
            if (ctx.getIndexName() == null) {
                ctx.setIndexName(dbtable);
            }

        }
        return ctx;
    }

    @Override
    protected Options initOption(Options options) {
        // dbts is the short form and dbtables the long one; updateContext looks the option up by
        // the long name.
        Option.Builder builder = Option.builder(DBTS);
        builder.longOpt(DBTABLES);
        builder.argName(ARGNAME);
        builder.hasArgs();
        builder.desc(DESCRIPTION);
        Option opt = builder.build();
        return options.addOption(opt);
    }

}
