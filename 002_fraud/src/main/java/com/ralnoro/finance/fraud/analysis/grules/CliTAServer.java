/*
 * Adds an interactive console to the Lucene index server. Startup first runs the parent's index
 * build or check, then reads commands line by line from standard input. Each command line is split
 * into arguments, parsed with Apache Commons CLI against options the actions contribute, and
 * handed to every action. When exit is typed or input ends, the configuration is shut down.
 */
package com.ralnoro.finance.fraud.analysis.grules;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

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
     * Splits on a run of whitespace only when an even number of double quotes follows it up to the
     * end of the line, so quoted text stays whole with its quotes kept. For example, `find -q "a
     * b"` becomes `find`, `-q`, `"a b"`.
     */
    private static final String SPLIT_ON_WHITESPACES_ONLY_IF_NOT_IN_QUOTES = "\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
    private static final String PROMPT = "tas%> ";
	
	public CliTAServer(ApplicationInitializer ai, boolean allConnectorsRunning,
			ConnectorType connectorType, List<AbstractAction> actions) {
		super(ai, allConnectorsRunning, connectorType, actions);
		initOptions();
	}

	/**
	 * Builds a fresh `Options` set on each call. Every action adds its mutually exclusive choices
	 * to one shared `OptionGroup` and its other options directly, so at most one grouped option
	 * may appear per command.
	 */
	private Options initOptions() {
		Options opts = new Options();
		OptionGroup actionGroup = new OptionGroup();

		for(AbstractAction action : getActions() ) {
			action.initOptionGroups(actionGroup);
			action.initOptions(opts);
		}
		
		opts.addOptionGroup(actionGroup);
		return opts;
	}
	
    public void interactive( final PrintStream out) {
        final Scanner scanner = new Scanner( System.in );
        System.out.print( PROMPT );
        // Treats empty standard input as an immediate exit, so the loop body never runs.
        String cmd = scanner.hasNextLine() ? scanner.nextLine() : EXIT;
        while (!EXIT.equals(cmd)) {     
        	if(HELP.equals(cmd)){
        		HelpFormatter formatter = new HelpFormatter();
        		// Rebuilds the options so help lists what the current actions contribute.
        		formatter.printHelp("tas%> ", initOptions() );
            	System.out.print( PROMPT );
            } else {
            	final String[] cmdArgs =
                        cmd.split( SPLIT_ON_WHITESPACES_ONLY_IF_NOT_IN_QUOTES, -1 );
            	// Users type the first word without a dash, and it is turned into an option. For
            	// example, `find x` is parsed as `-find x`.
            	cmdArgs[0] = "-" + cmdArgs[0];
            	this.parse(cmdArgs);
            	out.println();
            	out.println( Arrays.asList( cmdArgs  )  );
                out.print( PROMPT );
            }
            // Ends the loop when input runs out without an exit command.
            if (!scanner.hasNextLine() || (cmd = scanner.nextLine()) == null) {
                break;
            }
        }
        scanner.close();
    }

		/**
	 * Parses command line arguments...
	 * 
	 * @param args
	 *            Command line arguments
	 */
	public void parse(String[] args) {
		// init options
		try {
			// The same `ActionContext` goes to every non-null action in list order, so anything
			// one action stores in it is visible to the actions after it. If parsing fails, the
			// error is logged and no action runs.
			DefaultParser parser = new DefaultParser();
			Options opts = initOptions();
			CommandLine line = parser.parse(opts, args);

			ActionContext ctx = new ActionContext();
			for (AbstractAction action : getActions()) {
				if (action != null) {
					action.run(ctx, line);
				}
			}

		} catch (ParseException e) {
			trace.error(e.getLocalizedMessage(), e);
		}
		
	}


	@Override
	public void stop() {
		// Reached both after the console loop ends and from the shutdown hook registered by
		// `LuceneIndexServer`, so shutdown can be called twice.
		getConfiguration().shutdown();
	}


	@Override
	public void startUp() throws ASComponentException {
		// Parent startup runs `init` and either starts a background index build or checks the
		// existing index on this thread, before the prompt appears.
		super.startUp();
		// Blocks the calling thread until exit is typed, then lets the process end.
		interactive( System.out );
		stop();
	}

}
