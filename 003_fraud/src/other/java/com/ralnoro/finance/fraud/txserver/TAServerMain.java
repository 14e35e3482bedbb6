/*
 * Boots the application context, selects the current database schemas and builds the unconnected
 * model, then turns the command-line arguments into an option map and starts connectors. "-start"
 * runs the feature generation, Elasticsearch and HTTP connectors together, all sharing one
 * thread-safe action list. Otherwise the first matching connector option starts a single
 * connector, and with no option matched the interactive CLI connector starts.
 */
package com.ralnoro.finance.fraud.txserver;

import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ElasticsearchConnector;
import com.ralnoro.finance.fraud.analysis.fgr.FGAConnector;
import com.ralnoro.finance.fraud.txserver.cli.AbstractAction;
import com.ralnoro.finance.fraud.txserver.cli.CliLuceneConnector;
import com.ralnoro.finance.fraud.txserver.cli.HttpLuceneConnector;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Main has several different runtime modes, selected by the command line arguments.
 * <p>
 * -start [port]
 * runs the feature generation, Elasticsearch and HTTP connectors together.
 * <p>
 * The connector type options run a single connector; without any of them
 * the interactive CLI connector is started.
 */
public class TAServerMain {
    static final Logger trace = Logger.getLogger(TAServerMain.class);

    /**
     * Lower-cases every argument; a token starting with "-" becomes a key with a null value, and
     * each following plain token overwrites that key's value. For "-START 8080" the map is
     * {-start=8080}; a plain token before any option is dropped, and the LinkedHashMap keeps
     * argument order.
     */
    private static final Map<String, Object> toMap(String[] args) {
        Map<String, Object> map = new LinkedHashMap<>();
        String argParam = null;
        if (args != null) {
            for (String arg : args) {
                arg = arg != null ? arg.toLowerCase() : arg;
                if (arg != null && arg.startsWith("-")) {
                    map.put(arg, null);
                    argParam = arg;
                } else {
                    if (argParam != null) {
                        map.put(argParam, arg);
                    }
                }
            }
        }
        return map;
    }

    public static void main(String[] args) throws DbException {
        ApplicationInitializer init = ApplicationInitializer.instance().init();
        init.getApplication().setAllCurrentSchema();
        trace.info(init.getApplication().getDaoMetadata());

        init.getApplication().initUnconnectedModel();

        Map<String, Object> argMap = toMap(args);
        // Passed to each connector; true only in the combined -start mode.
        boolean allConnectorsRunning = false;

        // Initialize actions
        final List<AbstractAction> actions = new CopyOnWriteArrayList<>();

        List<AbstractConnector> connectors = new ArrayList<>();

        // Keys are lower case, so the connector options below match only if getOption returns
        // lower-case text.
        if (argMap.containsKey("-start")) {
            Object portValue = argMap.get("-start");
            allConnectorsRunning = true;
            // A bare "-start" passes port "0" to the HTTP connector.
            if (portValue == null) {
                portValue = "0";
            }
            connectors.add(new FGAConnector(init, allConnectorsRunning, actions));
            connectors.add(new ElasticsearchConnector(init, allConnectorsRunning, actions));
            connectors.add(new HttpLuceneConnector(init, allConnectorsRunning, String.valueOf(portValue), actions));
        } else if (argMap.containsKey(ConnectorType.ELASTICSEARCH_CLIENT.getOption()))
            connectors.add(new ElasticsearchConnector(init, allConnectorsRunning, actions));
        else if (argMap.containsKey(ConnectorType.FGR_NATIVE_ES_CLIENT.getOption()))
            connectors.add(new FGAConnector(init, allConnectorsRunning, actions));
        else if (argMap.containsKey(ConnectorType.VIYA_CLIENT.getOption()))
            ;
        else
            connectors.add(new CliLuceneConnector(init, allConnectorsRunning, actions));

        // The VIYA option adds no connector, so nothing runs in that mode.
        if (!connectors.isEmpty()) {
            for (AbstractConnector connector : connectors)
                connector.runNow();
        }
    }
}
