package com.ralnoro.finance.fraud.analysis.actions;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * One command line option of an action: how it is declared, and what it sets in the context.
 */
public abstract class AbstractOption {

	protected abstract ActionContext updateContext(ActionContext ctx, CommandLine line);

	protected abstract Options initOption(Options options);
}
