/*
 * Base for commands that can be driven both from a command line and from an HTTP URI. Subclasses
 * register options and implement execute plus two updateContext hooks. Each run method first lets
 * the matching hook fill an ActionContext; only if the hook accepts the input does it call
 * execute, time it, and serialise a non-null result as JSON to a file or to the caller's stream.
 * The protected URI updateContext and isValidCommand supply the shared path check and parameter
 * parsing.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.txserver.common.exceptions.TASException;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;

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

/**
 * The abstract class is responsible for loading the options
 * as well as updating the context from CLI or URI input.
 */
public abstract class AbstractAction {
    private static final Logger trace = Logger.getLogger(AbstractAction.class);

    /**
     * Configured to leave out empty arrays and null map values, and to accept beans with no
     * properties instead of failing.
     */
    private final ObjectMapper mapper;
    private final List<AbstractOption> options;
    private final IndexSessionFactory factory;

    public AbstractAction(IndexSessionFactory factory) {
        this.factory = factory;
        this.mapper = new ObjectMapper();
        this.mapper.configure(SerializationConfig.Feature.WRITE_EMPTY_JSON_ARRAYS, false);
        this.mapper.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
        this.mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
        this.options = new ArrayList<>();
    }

    /**
     * Run the given command as well as update the context.
     *
     * @param ctx
     * @param line
     */
    public void run(ActionContext ctx, CommandLine line) {
        if (this.updateContext(ctx, line)) {
            // Output goes to a file named after the concrete class, such as "Search.txt" for a
            // class Search, in the working directory, overwritten on each run; I/O and action
            // failures are logged here rather than thrown.
            try (FileOutputStream fileOut = new FileOutputStream(new File(this.getClass().getSimpleName() + ".txt")); BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut, 4092)) {
                run0(ctx, bufferedOut);
            } catch (IOException | TASException e) {
                trace.error(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Returns false without executing when the hook rejects the URI; a TASException from execute
     * propagates, while I/O errors are rethrown unchecked.
     */
    public boolean run(ActionContext ctx, URI uri, String query, final OutputStream os) throws TASException {
        if (!updateContext(ctx, uri, query)) {
            return false;
        }
        try {
            run0(ctx, os);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    private void run0(final ActionContext ctx, final OutputStream os) throws TASException, IOException {
        long start;
        long stop;
        Object ret = null;
        start = System.currentTimeMillis();
        // The finally block writes and logs even when execute throws; ret is then still null, so
        // nothing is written and the exception continues to the caller.
        try {
            ret = execute(ctx);
        } finally {
            stop = System.currentTimeMillis();
            long timeTaken = stop - start;
            writeResults(ret, timeTaken, os);
            trace.info("time(ms):" + (stop - start));
            if (trace.isDebugEnabled()) {
                trace.debug("Action Result:" + ret);
            }
        }
    }

    private void writeResults(Object obj, long timeTaken, OutputStream os) throws IOException {
        // A null result writes nothing, leaving the stream empty.
        if (obj == null) {
            return;
        }
        try {
            mapper.writeValue(os, obj);
        } catch (IOException e) {
            trace.error(e.getLocalizedMessage(), e);
            throw e;
        }
    }

    /**
     * Main method where command is executed.
     *
     * @param ctx
     * @return
     * @throws TASException
     */
    public abstract Object execute(ActionContext ctx) throws TASException;

    protected void addOption(AbstractOption option) {
        this.options.add(option);
    }

    public Options initOptions(Options opts) {
        for (AbstractOption option : this.options) {
            option.initOption(opts);
        }
        return opts;
    }

    protected OptionGroup initOptionGroups(OptionGroup group) {
        OptionGroup og = group;
        if (og == null) {
            og = new OptionGroup();
        }
        return og;
    }

    /**
     * Only when the command line carries the action's own option do the registered options copy
     * their values into the context; otherwise the context is untouched and false tells run to
     * skip execution.
     */
    protected boolean updateContext(ActionContext ctx, CommandLine line, String action) {
        boolean ret = false;
        if (line.hasOption(action)) {
            for (AbstractOption opt : this.options) {
                opt.updateContext(ctx, line);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Extract parameters from the URI.
     *
     * @param uri
     * @return
     */
    private Map<String, List<String>> getParams(URI uri) {
        return ActionContext.getParams(uri);
    }

    /**
     * Verify the URI is valid.
     *
     * @param uri
     * @param action
     * @return
     */
    protected boolean isValidCommand(URI uri, String action) {
        boolean ret = false;
        String pathAction = "/" + action;
        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
        String path = queryStringDecoder.path();

        if (path != null) {
            // Matches "/action" at the end of the path or followed by a slash: for action
            // "search", "/api/search" and "/api/search/x" match, while "/api/searchall" and
            // "/research" do not.
            ret = path.endsWith(pathAction) || path.contains(pathAction + "/");
        }
        return ret;
    }

    /**
     * Updates the context from the URI query parameters when the URI path matches the action.
     */
    protected boolean updateContext(ActionContext ctx, URI uri, String query, String action) {
        boolean ret = this.isValidCommand(uri, action);

        if (ret) {
            Map<String, List<String>> params = getParams(uri);
            // With no query parameters nothing is set, not even the limit default, so the context
            // keeps whatever it held before.
            if (!params.isEmpty()) {
                List<String> fields = null;
                List<String> queries = null;

                // A query passed in by the caller suppresses the "q" parameter entirely.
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
                        // Each "fields" value becomes one outcome group: "?fields=a,b&fields=c"
                        // adds [a,b] and then [c].
                        String[] fieldArr = field.split(",");
                        ctx.addOutcomes(fieldArr);
                    }
                }

                List<String> names = params.get("name");
                if (names != null) {
                    for (String name : names) {
                        // Repeated names overwrite one another, so the last one is kept,
                        // upper-cased.
                        ctx.setIndexName(name);
                    }
                }

                List<String> schemaNames = params.get("schema");

                if (schemaNames != null) {
                    for (String schemaName : schemaNames) {
                        ctx.setSchemaName(schemaName);
                    }
                }

                List<String> list = params.get("scope");

                // Only the first scope is used; the factory's default schema applies only when
                // there is no scope and no schema has been set yet.
                if (list != null && !list.isEmpty()) {
                    ctx.setScope(list.get(0));
                } else {
                    if (ctx.getSchemaName() == null) {
                        ctx.setSchemaName(this.factory.getIndexConfiguration().getDefaultSchemaName());
                    }
                }

                List<String> risks = params.get("risk");

                if (risks != null && !risks.isEmpty()) {
                    ctx.setRisk(risks.get(0));
                }

                List<String> limits = params.get("limit");

                if (limits != null && !limits.isEmpty()) {
                    // A missing limit stores Integer.MAX_VALUE; non-numeric text throws
                    // NumberFormatException.
                    ctx.setLimit(limits.get(0), Integer.MAX_VALUE);
                } else {
                    ctx.setLimit(null, Integer.MAX_VALUE);
                }

                List<String> tsOffset = params.get("tsoffset");
                if (tsOffset != null && !tsOffset.isEmpty()) {
                    // Applied only when present, and its text must parse as a long.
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

    /**
     * @return the index session factory
     */
    protected IndexSessionFactory getIndexSessionFactory() {
        return this.factory;
    }

    protected abstract boolean updateContext(ActionContext ctx, CommandLine line);

    protected abstract boolean updateContext(ActionContext ctx, URI uri, String query);
}
