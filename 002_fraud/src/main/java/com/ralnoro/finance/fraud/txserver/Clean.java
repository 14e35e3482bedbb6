/*
 * Command-line tool that erases the stored data of the transaction analysis server. After one
 * confirmation it asks five yes/no questions, about guided rules, feature generation, core, rules
 * and explore storage, and then deletes the chosen stores. main builds the Spring context, turns
 * the arguments into key/value pairs, takes this bean with its five injected configurations and
 * runs it. With arguments, the answers are built into an in-memory stream in the order the prompts
 * read them; without arguments they come from standard input. Deletion starts only after every
 * answer is read.
 */
package com.ralnoro.finance.fraud.txserver;

import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.core.es.EsCoreConfig;
import com.ralnoro.finance.fraud.analysis.core.rules.RuleIndexConfig;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexableMap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ElasticsearchConfiguration;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.features.FGAConfiguration;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class Clean {
    private static final String RESPONSE = "\nResponse: ";
    private static final Logger trace = Logger.getLogger(Clean.class);
    /**
     * Argument keys are matched exactly as typed, so "GRDB" is not found and counts as a "no"
     * answer.
     */
    private static final String GUIDED_RULES_DB = "grdb";
    private static final String EXPLORE_DB = "esdb";
    private static final String FEATURE_GEN_DB = "fgdb";
    private static final String CORE_DB = "coredb";
    private static final String RULES_DB = "ruledb";
    
    private LuceneConfiguration nativeCfg;
    private FGAConfiguration fgaCfg;
    private ElasticsearchConfiguration exploreCfg;
    private EsCoreConfig coreCfg;
    private RuleIndexConfig ruleCfg;
    /**
     * Set by main through setArgs before run. run dereferences it at once.
     */
    private Map<?,?> argMap;
    /**
     * Prints with brackets, for example "[PASSED]".
     */
    private enum ResultType { FAILED, PASSED; public String toString() { return "[" + name() + "]"; } }
    private enum AnswerType { Y,N }
    
    private final PrintStream out = System.out;
    
    private void setArgs(Map<String,String> argMap) {
        this.argMap = argMap;
    }
    
    @Inject
    public void setLuceneConfiguration(LuceneConfiguration luceneCfg) {
        this.nativeCfg = luceneCfg;
    }
    
    @Inject
    public void setFGAConfiguration(FGAConfiguration fgaCfg ) {
        this.fgaCfg = fgaCfg;
    }
    
    @Inject
    public void setElasticsearchConfiguration(ElasticsearchConfiguration exploreCfg) {
        this.exploreCfg = exploreCfg;
    }
    
    
    @Inject
    public void setESCoreConfig(EsCoreConfig coreCfg) {
        this.coreCfg = coreCfg;
    }
    
    
    @Inject
    public void setRuleConfig(RuleIndexConfig ruleCfg) {    
        this.ruleCfg = ruleCfg;
    }
    
    /**
     * Reads the next whitespace-separated token. Only "Y" or "y" counts as yes; "yes", "n" or
     * anything else is no. If the input has no token left, Scanner.next throws
     * NoSuchElementException.
     */
    private final boolean isYes(Scanner scanner) {
        String answer = scanner.next();
        if(!answer.equalsIgnoreCase(AnswerType.Y.name())) {
            return false;
        }
        return true;
    }
    
    private boolean deleteQuietly(File schemaDir) {
        boolean deleteQuietly = FileUtils.deleteQuietly(schemaDir);
        //FileUtils yields false if the file didn't exist, we want true in this case
        deleteQuietly = !schemaDir.exists() ? true: deleteQuietly;
        // Prints a line such as "[PASSED] Deleted /data/x true".
        out.println(( deleteQuietly ? ResultType.PASSED: ResultType.FAILED) + " Deleted " + schemaDir + " " + deleteQuietly);
        out.println("");
        return deleteQuietly;
    }
    public void run() {
        InputStream is = null;
        // An empty map, which comes from running with no arguments, falls through to interactive
        // input on System.in.
        if(!argMap.isEmpty()) {
            StringBuilder inputs = new StringBuilder();
            // String.valueOf turns a missing key into the text "null", which isYes then reads as
            // no.
            String grdb = String.valueOf(argMap.get(GUIDED_RULES_DB));
            String esdb = String.valueOf(argMap.get(EXPLORE_DB));
            String fgdb = String.valueOf(argMap.get(FEATURE_GEN_DB));
            String coredb = String.valueOf(argMap.get(CORE_DB));
            String ruledb = String.valueOf(argMap.get(RULES_DB));
            // The leading Y answers the confirmation prompt, so runs with arguments never stop
            // there.
            inputs.append(AnswerType.Y.name()).append(System.lineSeparator());
            // The answers follow the prompt order (grdb, fgdb, coredb, ruledb, esdb), not the
            // order of the constants. For example, "grdb y esdb Y" becomes the tokens Y, y, null,
            // null, null, Y, which deletes guided rules and explore storage.
            inputs.append(grdb).append(System.lineSeparator()).
                append(fgdb).append(System.lineSeparator()).
                append(coredb).append(System.lineSeparator()).
                append(ruledb).append(System.lineSeparator()).
                append(esdb);
            is = new ByteArrayInputStream(inputs.toString().getBytes());
        }else {
            is = System.in;
        }
        processInputStream(is);
    }

    private void processInputStream(InputStream is) {
        Scanner scanner = new Scanner(is);
        StringBuilder output = new StringBuilder("\n");
        output.append(StringUtils.center(" !!WARNING!! ", 80, "*")).append("\n");
        output.append(StringUtils.left("Please stop Transaction Analysis Server prior to running this command.", 80)).append("\n");
        output.append(StringUtils.left("You are about to erase ALL data associated with Transaction Analysis Server.",80)).append("\n");
        output.append(StringUtils.left("It will delete the index data and the checkpoint file.", 80)).append("\n");
        output.append(StringUtils.left("Please backup any data if needed later.",80)).append("\n");
        output.append(StringUtils.center(" !!WARNING!! ", 80, "*")).append("\n");
        output.append("\n");
        output.append("Do you want to continue [Yy/Nn]?:");
        out.print(output.toString());
        // Any answer other than Y or y returns here, before any question or deletion.
        if(!isYes(scanner)) {
            return;
        }
        
        output = new StringBuilder();
        boolean deleteGuidedRulesData = false;
        boolean deleteFeatureGenerationData = false;
        boolean deleteExploreData = false;    
        boolean deleteCoreData = false;
        boolean deleteRuleData = false;        
        
        output.append("\n");
        output.append("DELETE Guided Rules Storage [Yy/Nn]?:");
        out.print(output);     
        deleteGuidedRulesData = isYes(scanner);

        out.println("\nResponse: " + deleteGuidedRulesData);
        
        output = new StringBuilder();
        output.append("DELETE Feature Generation Rules Storage [Yy/Nn]?:");
        out.print(output);     
        deleteFeatureGenerationData = isYes(scanner);
        
        out.println(RESPONSE + deleteFeatureGenerationData);
        
        output = new StringBuilder();
        output.append("DELETE FMCORE Storage [Yy/Nn]?:");
        out.print(output);     
        deleteCoreData = isYes(scanner);
        
        out.println(RESPONSE + deleteCoreData);
        
        output = new StringBuilder();
        output.append("DELETE Rules Storage [Yy/Nn]?:");
        out.print(output);     
        deleteRuleData = isYes(scanner);
        
        out.println(RESPONSE + deleteRuleData);
        
        output = new StringBuilder();
        output.append("DELETE Explore Storage [Yy/Nn]?:");
        out.print(output);     
        deleteExploreData = isYes(scanner);
        
        out.println(RESPONSE + deleteExploreData);
        
        out.println("\nResults:");
        
        // All five answers are read before anything is deleted. The deletions then run in the same
        // order as the prompts.
        if(deleteGuidedRulesData) {
            deleteGuidedRulesData();
        }
        if(deleteFeatureGenerationData) {
            deleteFeaturesGenerationData();
        }
        if(deleteCoreData) {
            deleteCoreData();
        }
        if(deleteRuleData) {
            deleteRuleData();
        }
        if(deleteExploreData) {
            deleteExploreData();
        }
        
    }    
    
    private void deleteExploreData() {
    	// The resource for the explore index is cast to the writable type that this method uses.
    	WritableIndexResource<ESIndexableMap,Serializable> resource =  
    									(WritableIndexResource<ESIndexableMap,Serializable>)exploreCfg.newWritableResource( 
    											null, exploreCfg.getIndexName(), ESIndexableMap.class);
    	// The resource is opened, destroyed and closed, and only then is the state file removed.
    	// An IndexException at any step is logged and skips every later step, so the state file
    	// stays in place.
    	try {
    	    resource.open();
    	    resource.destroy();
    	    resource.close();
    		deleteQuietly(exploreCfg.getStateFile());
    	} catch (IndexException e) {
    		trace.error(e.getMessage(), e);
    	}
    }  
    
    /*
     * Deletes underlying directory
     */
    private void deleteCoreData() {
        // Deletes the whole CORE schema directory under the core configuration's data path.
        String serverDataPath = coreCfg.getServerDataPath();
        File schemaDir = ConnectorType.CORE.getSchemaDir(serverDataPath);
        
        deleteQuietly(schemaDir);
    }
    
    /*
     * Iterate through sub-directories with prefix
     * Blowout everything with that prefix
     */
    private void deleteRuleData() {
        // Walks the CORE schema directory under the rules configuration's data path. It collects
        // each directory named with the rules index name followed by a hyphen and deletes each
        // one. The state file is deleted even when the schema directory is missing.
        String serverDataPath = ruleCfg.getServerDataPath();
        File schemaDir = ConnectorType.CORE.getSchemaDir(serverDataPath);
        if(schemaDir.exists()) {
            IndexDirectoryVisitor idv = new IndexDirectoryVisitor(ruleCfg.getIndexName());
            try {
                Files.walkFileTree(schemaDir.toPath(), idv);
            } catch (IOException e) {
                trace.error(e.getMessage(), e);
            }
            for(File ruleFile : idv.idxDirs()) {
                deleteQuietly(ruleFile);
            }
        }
        deleteQuietly(ruleCfg.getStateFile());        
    }    
    
    /*
     * Iterate through sub-directories with prefix
     * Blowout everything with that prefix
     */
    private void deleteFeaturesGenerationData() {
        // Works like the rules cleanup but uses the feature generation configuration's data path,
        // index name and state file.
        String serverDataPath = fgaCfg.getServerDataPath();
        File schemaDir = ConnectorType.CORE.getSchemaDir(serverDataPath);
        if(schemaDir.exists()) {
            IndexDirectoryVisitor idv = new IndexDirectoryVisitor(fgaCfg.getIndexName());
            try {
                Files.walkFileTree(schemaDir.toPath(), idv);
            } catch (IOException e) {
                trace.error(e.getMessage(), e);
            }
            for(File fgdbFile : idv.idxDirs()) {
                deleteQuietly(fgdbFile);
            }
        }
        deleteQuietly(fgaCfg.getStateFile());
    }
    
    /*
     * Deletes underlying directory
     */
    private void deleteGuidedRulesData() {
        // Deletes the whole schema directory for the Lucene client connector type under the guided
        // rules data path.
        String serverDataPath = nativeCfg.getServerDataPath();
        File schemaDir = 
                ConnectorType.LUCENE_CLIENT.getSchemaDir(serverDataPath);
        deleteQuietly(schemaDir);
    }
    
    /**
     * Collects the directories whose names start with the given index prefix and a hyphen while a
     * file tree is walked.
     */
    private class IndexDirectoryVisitor extends SimpleFileVisitor<Path> {
        private final Collection<File> idxDirs = new ArrayList<File>();
        private final String idxPrefix;
        
        public IndexDirectoryVisitor(String idxPrefix) {
            this.idxPrefix = idxPrefix;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            File idxDir = dir.toFile();
            // The prefix is used as a regular expression. With prefix "rules", the name
            // "rules-0001" matches, but "rules" and "myrules-1" do not.
            boolean matches = idxDir.getName().matches( idxPrefix + "-.*");
            if( matches ) {
                idxDirs.add(idxDir);
            }
            // The walk goes on into matched directories too, so a nested match is also collected.
            // Once its parent has been deleted, that match no longer exists, and deleteQuietly
            // reports it as PASSED.
            return super.preVisitDirectory(dir, attrs);
        }
        
        public Collection<File> idxDirs() {
            return idxDirs;
        }
    }

    /**
     * Pairs the arguments as key then value, so {"grdb","Y","esdb","n"} becomes {grdb=Y, esdb=n}.
     * A repeated key keeps its last value. An odd count such as {"grdb"} returns null, and main
     * then prints the usage text.
     */
    private static final Map<String, String> toMap(String... args) {
        Map<String, String> argMap = new HashMap<String, String>();
        if (args == null) {
            return null;
        }
        if(args.length % 2 != 0) {
            return null;
        }
        for(int i=0; i < args.length; i+=2) {
            argMap.put(args[i], args[i+1]);
        }
        return argMap;
    }
    
    public static void main(String[] args) {

        // The context is built before the arguments are checked, so even the usage path loads
        // Spring. The finally block closes the context on every path.
        ApplicationInitializer init = ApplicationInitializer.instance().init();
        try {
            Map<String,String> argMap = toMap(args);
            if(argMap == null) {
                usage();
                return;
            }            
            Clean clean = init.getBean(Clean.class);
            clean.setArgs(argMap);
            clean.run();
        } finally {
            init.close();
        }
    }
    
    private static void usage() {
        System.out.println("\nClean erases the data stored. Here are the options");
        System.out.println("Parameters: [grdb <Y|y|N|n>] [fgdb <Y|y|N|n>] [coredb <Y|y|N|n>] [ruledb <Y|y|N|n>] [esdb <Y|y|N|n>]\n");
    }
}
