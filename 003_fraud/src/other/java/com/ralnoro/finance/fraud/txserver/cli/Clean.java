/*
 * Interactive utility that erases stored server data: the guided rules index files, the feature
 * generation index files and state file, and the Elasticsearch explore index with its state file.
 * main builds the application context and obtains this component with its three configurations
 * injected. run then asks a global confirmation followed by one yes/no question per store, reading
 * answers from standard input or from an input stream built from the arguments, and deletes each
 * store answered yes.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexableMap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ElasticsearchConfiguration;
import com.ralnoro.finance.fraud.analysis.fgr.FGAConfiguration;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.WritableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Cleanup utility.
 * */
@Component
public class Clean {
    private static final Logger trace = Logger.getLogger(Clean.class);

    private static final String GUIDED_RULES_DB = "grdb";
    private static final String EXPLORE_DB = "esdb";
    private static final String FEATURE_GEN_DB = "fgdb";

    private LuceneConfiguration nativeCfg;
    private FGAConfiguration fgaCfg;
    private ElasticsearchConfiguration exploreCfg;
    /**
     * Null until setArgs is called; run reads it first.
     */
    private Map<?, ?> argMap;

    private enum ResultType {
        FAILED, PASSED;
        @Override
        public String toString() {
            return "[" + name() + "]";
        }
    }

    private enum AnswerType {
        Y, N;
    }

    private final PrintStream out = System.out;

    private void setArgs(Map<String, String> argMap) {
        this.argMap = argMap;
    }

    @Inject
    public void setLuceneConfiguration(LuceneConfiguration cfg) {
        this.nativeCfg = cfg;
    }

    @Inject
    public void setFGAConfiguration(FGAConfiguration cfg) {
        this.fgaCfg = cfg;
    }

    @Inject
    public void setElasticsearchConfiguration(ElasticsearchConfiguration cfg) {
        this.exploreCfg = cfg;
    }

    /**
     * Reads the next whitespace-separated token; only "y" or "Y" counts as yes, and anything else,
     * including "yes", is no. Scanner.next throws NoSuchElementException once input runs out.
     */
    private final boolean isYes(Scanner scanner) {
        String answer = scanner.next();
        if (answer.equalsIgnoreCase(AnswerType.Y.name())) {
            return true;
        }
        return false;
    }

    private boolean deleteQuietly(File schemaDir) {
        // FileUtils.deleteQuietly returns false for a path that does not exist, so an already
        // absent path is reported as [PASSED].
        boolean deleteQuietly = FileUtils.deleteQuietly(schemaDir);
        deleteQuietly = (!schemaDir.exists()) ? true : deleteQuietly;
        out.println((deleteQuietly ? ResultType.PASSED : ResultType.FAILED) + " Deleted " + schemaDir + " " + deleteQuietly);
        out.println("");
        return deleteQuietly;
    }

    public void run() {
        InputStream is = null;
        // Argument mode builds four lines in prompt order: the confirmation Y, then the grdb, fgdb
        // and esdb answers. A missing key gives the text "null", which isYes treats as no, so
        // {grdb=y} deletes only guided rules data.
        if (!argMap.isEmpty()) {
            // Answers given as arguments replace the interactive prompts
            StringBuilder inputs = new StringBuilder();
            String grdb = String.valueOf(argMap.get(GUIDED_RULES_DB));
            String esdb = String.valueOf(argMap.get(EXPLORE_DB));
            String fgdb = String.valueOf(argMap.get(FEATURE_GEN_DB));
            inputs.append(AnswerType.Y.name()).append(System.lineSeparator());
            inputs.append(grdb).append(System.lineSeparator()).append(fgdb).append(System.lineSeparator()).append(esdb);
            is = new ByteArrayInputStream(inputs.toString().getBytes());
        } else {
            is = System.in;
        }
        Scanner scanner = new Scanner(is);
        StringBuilder output = new StringBuilder("\n");
        output.append(StringUtils.center(" !!WARNING!! ", 80, "*")).append("\n");
        output.append(StringUtils.left("Please stop Transaction Analysis Server prior to running this command.", 80)).append("\n");
        output.append(StringUtils.left("You are about to erase ALL data associated with Transaction Analysis Server.", 80)).append("\n");
        output.append(StringUtils.left("It will delete the index data and the checkpoint file.", 80)).append("\n");
        output.append(StringUtils.left("Please backup any data if needed later.", 80)).append("\n");
        output.append(StringUtils.center(" !!WARNING!! ", 80, "*")).append("\n");
        output.append("\n");
        output.append("Do you want to continue [Yy/Nn]?:");
        out.print(output.toString());
        // Any answer other than y ends the run before any store is asked about or touched.
        if (!isYes(scanner)) {
            return;
        }
        output = new StringBuilder();
        boolean deleteGuidedRulesData = false;
        boolean deleteFeatureGenerationData = false;
        boolean deleteExploreData = false;
        output.append("\n");
        output.append("DELETE Guided Rules Storage [Yy/Nn]?:");
        out.print(output);
        deleteGuidedRulesData = isYes(scanner);
        out.println("\nResponse: " + deleteGuidedRulesData);
        output = new StringBuilder();
        output.append("DELETE Feature Generation Rules Storage [Yy/Nn]?:");
        out.print(output);
        deleteFeatureGenerationData = isYes(scanner);
        out.println("\nResponse: " + deleteFeatureGenerationData);
        output = new StringBuilder();
        output.append("DELETE Explore Storage [Yy/Nn]?:");
        out.print(output);
        deleteExploreData = isYes(scanner);
        out.println("\nResponse: " + deleteExploreData);
        out.println("\nResults:");
        // Deletions start only after all three answers are collected, in guided rules, feature
        // generation, explore order.
        if (deleteGuidedRulesData) {
            String serverDataPath = this.nativeCfg.getServerDataPath();
            File schemaDir = ConnectorType.LUCENE_CLIENT.getSchemaDir(serverDataPath);
            deleteQuietly(schemaDir);
        }

        if (deleteFeatureGenerationData) {
            String serverDataPath = this.fgaCfg.getServerDataPath();
            File schemaDir = ConnectorType.FGR_NATIVE_ES_CLIENT.getSchemaDir(serverDataPath);
            // The state file is removed before the index directory; each deletion reports its own
            // result, and one failing does not stop the other.
            deleteQuietly(this.fgaCfg.getStateFile());
            deleteQuietly(schemaDir);
        }

        if (deleteExploreData) {
            WritableIndexResource<ESIndexableMap, Serializable> resource = this.exploreCfg.newWritableResource(null, this.exploreCfg.getIndexName(), ESIndexableMap.class);
            // The resource is opened before destroy; an IndexException at any step skips close and
            // the state file deletion and is only logged.
            try {
                resource.open();
                resource.destroy();
                resource.close();
                deleteQuietly(this.exploreCfg.getStateFile());
            } catch (IndexException e) {
                trace.error(e.getMessage(), e);
            }
        }
    }

    /*
     * Reads <param,value> pairs following the first argument.
     */
    private static final Map<String, String> toMap(String... args) {
        Map<String, String> argMap = new HashMap<String, String>();
        // Returns null, which main answers with usage, when there are no arguments or an odd
        // number after the first; the first argument is always discarded. For ["clean", "grdb",
        // "y"] the map is {grdb=y}; a single argument gives an empty map and the interactive
        // prompts. Keys keep their case, so only "grdb", "fgdb" and "esdb" are read in run.
        if (args == null || args.length < 1) {
            return null;
        }
        args = Arrays.asList(args).subList(1, args.length).toArray(new String[] {});
        if (args.length % 2 != 0) {
            return null;
        }
        for (int i = 0; i < args.length; i += 2) {
            argMap.put(args[i], args[i + 1]);
        }
        return argMap;
    }

    public static void main(String[] args) {
        ApplicationInitializer init = ApplicationInitializer.instance().init();
        // The finally block closes the application context on every path, including the usage
        // return.
        try {
            final Map<String, String> argMap = toMap(args);
            if (argMap == null) {
                usage();
                return;
            }
            final Clean clean = init.getBean(Clean.class);
            clean.setArgs(argMap);
            clean.run();
        } finally {
            init.close();
        }
    }

    private static void usage() {
        System.out.println("\nClean erases the data stored. Here are the options");
        System.out.println("Parameters: [" + GUIDED_RULES_DB + " <Y|y|N|n>] [" + FEATURE_GEN_DB + " <Y|y|N|n>] [" + EXPLORE_DB + " <Y|y|N|n>]\n");
    }
}
