/*
 * Runs one command-style action either from a parsed command line or from an HTTP request URI, and
 * writes its result as JSON. Both entry points first let the subclass fill an ActionContext
 * through its updateContext override; when that returns false nothing is executed. run0 times
 * execute and serializes any non-null result with a per-instance ObjectMapper. Command-line runs
 * write into a file named after the concrete class and log failures, while URI runs write to the
 * caller's stream and let TASException propagate. Options registered through addOption are asked
 * to declare themselves in initOptions and to read the command line in the three-argument
 * updateContext.
 */
package com.ralnoro.finance.fraud.analysis.actions;

import com.ralnoro.finance.fraud.analysis.components.SessionFactory;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public abstract class AbstractAction {
	private static final Logger trace = Logger.getLogger(AbstractAction.class);

	private final ObjectMapper mapper;
	
	private final List<AbstractOption> options;
	
	private final SessionFactory factory;
	
	public AbstractAction(final SessionFactory factory) {
		this.factory = factory;
		
		this.mapper = new ObjectMapper();
		// Empty arrays and collections and null map entries are left out of the JSON, and objects
		// with no serializable properties are written as {} instead of raising an error.
		this.mapper.configure(SerializationConfig.Feature.WRITE_EMPTY_JSON_ARRAYS, false);
		this.mapper.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
		this.mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
		
		this.options = new ArrayList<AbstractOption>();
	}
	
	/**
	 * When this action is not selected, it returns before the output file is opened, so no file is
	 * created or truncated.
	 */
	public void run(ActionContext ctx, CommandLine line) {
		if (!updateContext(ctx, line)) {
			return;
		}
		
		// The file is relative to the working directory, so a subclass named ScoreAction writes
		// ScoreAction.txt, replacing any earlier run. try-with-resources flushes the buffer before
		// the file closes.
		try (FileOutputStream fw = new FileOutputStream(new File(getClass().getSimpleName() + ".txt"));
				BufferedOutputStream bw = new BufferedOutputStream(fw,  4092);){
			run0(ctx, bw);
			
		} catch (IOException | TASException | UncheckedIOException e) {
			trace.error(e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * The caller owns the stream and must handle the TASException thrown by execute. The method
	 * returns true only when the request selected this action.
	 */
	public boolean run(ActionContext ctx, URI uri, String query, OutputStream os) throws TASException {
		if (!updateContext(ctx, uri, query)) {
			return false;
		}
		
		run0(ctx, os);
		
		return true;
	}

	/**
	 * Executes the action and writes results to the output stream
	 * 
	 * @param ctx
	 * @param os
	 * @throws TASException 
	 */
	private void run0(ActionContext ctx, OutputStream os) throws TASException {
		// If execute throws, ret stays null, so the finally block logs the time but writes
		// nothing, and the exception then propagates.
		Object ret = null;
		
		long start = System.currentTimeMillis();
		try {
			ret = execute(ctx);
		} finally {
			long stop = System.currentTimeMillis();
			long timeTaken = stop - start;
			
			writeResults(ret, timeTaken, os);
			trace.info("time(ms):" + (stop - start));
			
			if (trace.isDebugEnabled()) {
				trace.debug("Action Result:" + ret);
			}
		}
	}
	
	private void writeResults(Object obj, long timeTaken, OutputStream os) {
		// A null result means no output at all, so an action can report nothing by returning null.
		if (obj == null) {
			return;
		}
		
		try {
			mapper.writeValue(os, obj);
		} catch (IOException e) {
			trace.error(e.getLocalizedMessage(), e);
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Returns the object to serialize, or null for no output.
	 */
	public abstract Object execute(ActionContext ctx) throws TASException;
	
	protected void addOption(AbstractOption option) {
		options.add(option);
	}
	
	/**
	 * Each registered option adds its definitions, in registration order, to the supplied Options,
	 * which is returned for chaining.
	 */
	public Options initOptions(Options opts) {
		for (AbstractOption option : options) {
			option.initOption(opts);
		}
		
		return opts;
	}
	
	/**
	 * Override me to add to a group of options
	 * @param group
	 * @return
	 */
	public OptionGroup initOptionGroups(OptionGroup group) {
		// The default implementation adds nothing. It only makes sure a non-null group is
		// returned.
		OptionGroup ret = group;
		
		if (ret == null) {
			ret = new OptionGroup();
		}

		return ret;
	}
	
	/**
	 * Helper for subclass command-line overrides. Registered options update ctx only when the line
	 * contains the option named by action; otherwise ctx is untouched and false is returned.
	 */
	protected boolean updateContext(ActionContext ctx, CommandLine line, String action) {
		boolean ret = false;
		
		if (line.hasOption(action)) {
			for (AbstractOption opt : options) {
				opt.updateContext(ctx, line);
			}
			
			ret = true;
		}
		
		return ret;
	}
	
	protected abstract boolean updateContext(ActionContext ctx, CommandLine cli);
	
	protected abstract boolean updateContext(ActionContext ctx, URI uri, String query);
	
	private Map<String, List<String>> getParams(URI uri) {
		return ActionContext.getParams(uri);
	}
	
	/**
	 * Matching is done on the decoded path with the query removed. For action "score",
	 * "/api/score" and "/score/run" match, but "/api/scores" and "/prescore" do not.
	 */
	protected boolean isValidCommand(URI uri, String action) {
		boolean ret = false;
		String pathAction = "/" + action;
		
		QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
		String path = queryStringDecoder.path();

		if (path != null) {
			ret = path.endsWith(pathAction) || path.contains(pathAction + "/");
		}
		
		return ret;
	}
	
	/**
	 * Parameters are read only when the path selects this action and at least one query parameter
	 * exists. Keys that take one value use only the first value, while q, fields, name and schema
	 * pass each value to ctx in turn.
	 */
	protected boolean updateContext(ActionContext ctx, URI uri, String query,
			String action) {
		boolean ret = isValidCommand(uri, action);
		if (ret) {
			Map<String, List<String>> params = getParams(uri);
			if (!params.isEmpty()) {
				List<String> fields = null;
				List<String> queries = null;
				String[] fieldArr = null;
				
				// q values are taken from the URI only when the caller supplies no separate query
				// string.
				if (query == null) {
					queries = params.get("q");
				} 

				if (queries != null) {
					for (String q : queries) {
						ctx.addQuery(q);
					}
				}
				
				fields = params.get("fields");
				if (fields != null) {
					for (String field : fields) {
						// Each fields value is split on commas separately, so fields=a,b&fields=c
						// calls addOutcomes with [a, b] and then with [c].
						fieldArr = field.split(",");
						
						ctx.addOutcomes(fieldArr);
					}
				} 
				
				List<String> names = params.get("name");
				if (names != null) {
					for (String name : names) {
						ctx.setIndexName(name);
						// the index named is also the table an index action loads
						ctx.setDbType(name);
					}
				}
				
				List<String> schemaNames = params.get("schema");
				if (schemaNames != null) {
					for (String schemaName : schemaNames) {
						ctx.setSchemaName(schemaName);
					}
				} 
				
				/* without a scope, fall back to the configured default schema name */
				
				List<String> list = params.get("scope");
				// The default schema applies only when no scope is given and no schema parameter
				// set one above. A given scope leaves the schema as it is.
				if (list != null && !list.isEmpty()) {
					ctx.setScope(list.get(0));
				} else if (ctx.getSchemaName() == null) {
					ctx.setSchemaName(factory.getConfiguration().getDefaultSchemaName());
					}
				
				List<String> risks = params.get("risk");
				if (risks != null && !risks.isEmpty()) {
					ctx.setRisk(risks.get(0));
				}
				
				List<String> limits = params.get("limit");
				if (limits != null && !limits.isEmpty()) {
					// setLimit is called in both branches, with null when no limit is given, so
					// every request that has parameters resets the context's limit.
					ctx.setLimit(limits.get(0), Integer.MAX_VALUE);
				} else {
					ctx.setLimit(null, Integer.MAX_VALUE);
				}
				
				List<String> tsOffset = params.get("tsoffset");
				if (tsOffset != null && !tsOffset.isEmpty()) {
					ctx.setTsOffset(tsOffset.get(0), null);
				}
				
				List<String> tsPeriod = params.get("tsperiod");
				if (tsPeriod != null && !tsPeriod.isEmpty()) {
					ctx.setTsPeriod(tsPeriod.get(0));
				}
			}
		}
		
		return ret;
	}
	
	protected SessionFactory getSessionFactory() {
		return factory;
	}
	  
	 @SuppressWarnings("unchecked")
	 protected <T extends SessionFactory> T getSessionFactory(final Class<T> returnType) {
		assert (returnType != null);
		// The cast is unchecked, and returnType serves only for type inference and the assertion.
		// A factory of another type fails with ClassCastException where the caller assigns the
		// result.
		return (T) getSessionFactory();
	}
}
