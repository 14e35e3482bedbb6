/*
 * Runs the Lucene index server as an interactive console. The inherited start-up first initialises
 * the configuration and fills the action list. After that, startUp blocks, reading commands from
 * standard input until "exit" or end of input. Each line is split into arguments, and its first
 * word is made into an option. The line is parsed with Apache Commons CLI against the options
 * every action contributes, then handed to all actions with a fresh ActionContext. Options are
 * rebuilt from the current action list on every parse and help request, so actions added during
 * start-up are included.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.index.IndexException;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class CliTAServer extends LuceneIndexServer {
	private static final Logger trace = Logger.getLogger(CliTAServer.class);
	private static final String HELP = "help";
	private static final String EXIT = "exit";
	/**
	 * Matches a run of whitespace only when an even number of double quotes follows it, that is,
	 * when it lies outside a quoted span. The quotes stay in the tokens, so find "a b" c yields
	 * find, "a b" and c.
	 */
	private static final String SPLIT_ON_WHITESPACES_ONLY_IF_NOT_IN_QUOTES = "\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
	private static final String PROMPT = "tas%> ";
	/**
	 * Constructor
	 * 
	 * @param ai bean factory initializer
	 * @param allConnectorsRunning whether all connectors are running
	 * @param connectorType the connector type
	 * @param actions the action objects 
	 */
	public CliTAServer(ApplicationInitializer ai, boolean allConnectorsRunning, ConnectorType connectorType, List<AbstractAction> actions) throws DbException{
		super(ai, allConnectorsRunning, connectorType, actions);
		initOptions();
	}
	/**
	 * Each action adds its option to one shared OptionGroup, whose members Commons CLI treats as
	 * mutually exclusive, so one command line can name only one of them. Other options go straight
	 * into the Options.
	 */
	private Options initOptions() {
		Options opts = new Options(); 
		OptionGroup actionGroup = new OptionGroup();
		for (AbstractAction action : getActions()){
			action.initOptionGroups(actionGroup);
			action.initOptions(opts);
		}

		opts.addOptionGroup(actionGroup);		
		return opts;
	}
	/**
	 * Start the interactive console
	 * @throws IndexException
	 */
	public void interactive(PrintStream out) throws IndexException {
	    // Commands are read from System.in, and prompts after help go to System.out, while parse
	    // results and later prompts go to out.
	    Scanner scanner = new Scanner(System.in);
		System.out.print(PROMPT);
		String cmd = scanner.nextLine();
		while (!cmd.equals(EXIT)){
			if (cmd.equals(HELP)){
	        	HelpFormatter formatter = new HelpFormatter();
	    		formatter.printHelp(PROMPT, initOptions());
	    		System.out.print(PROMPT);
			}
			else {			
				// A limit of -1 keeps trailing empty strings, so a trailing space adds an empty
				// final argument.
				String[] cmdArgs = cmd.split(SPLIT_ON_WHITESPACES_ONLY_IF_NOT_IN_QUOTES, -1);
				// The first word is the command name; prefixing a dash turns a word x into the
				// option -x for the parser.
				cmdArgs[0] = "-" + cmdArgs[0];
				parse (cmdArgs);
				out.println();
				out.println(Arrays.asList(cmdArgs));						
				out.print(PROMPT);
			}
			// End of input also ends the loop, so a piped file of commands terminates without
			// "exit".
			if (!scanner.hasNextLine())
				break;
			cmd = scanner.nextLine();
		}
		scanner.close();
	}
	/**
	 * Parse the arguments passed in and run
	 * @param args array of string args
	 * @throws IndexException
	 */
	public void parse(String[] args) throws IndexException {
		CommandLine line;
		try {
			DefaultParser parser = new DefaultParser();

			// A new parser and Options are built on each call. Parse errors, including two options
			// from the same group, are only logged, and then no action runs.
			Options opts = initOptions();
			line = parser.parse( opts, args );
			ActionContext ctx = new ActionContext();
			// Every non-null action receives the same context and parsed line, in list order.
			for (AbstractAction action : getActions()){
				if (action != null)
					action.run (ctx, line);
			}
		} catch (ParseException e) {
			trace.error(e.getLocalizedMessage(), e);
		}
	}
	@Override
	public void stop() {
		//do nothing, enter crtl-c to stop
	}
	@Override
	public void startUp() throws IndexException, DbException {
		// This must come before interactive, because it fills the action list the options are
		// built from. This call then does not return until the console ends.
		super.startUp();
		interactive (System.out);
	}
}
