/*
 * Server entry point. It loads the Spring context, prepares the application (sets schemas, logs
 * DAO metadata, initializes empty type models), picks connectors from command-line flags and runs
 * each one in list order. Flags are parsed into a lower-cased, ordered map. All connectors created
 * in one run share a single copy-on-write action list.
 */
package com.ralnoro.finance.fraud.txserver;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.core.es.CoreConnector;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ElasticsearchConnector;
import com.ralnoro.finance.fraud.analysis.exceptions.DbException;
import com.ralnoro.finance.fraud.analysis.grules.CliLuceneConnector;
import com.ralnoro.finance.fraud.analysis.grules.LuceneConnector;
import com.ralnoro.finance.fraud.analysis.http.NettyHttpConnector;
import com.ralnoro.finance.fraud.analysis.rtm.NettyRtmConnector;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class TAServerMain {
    static final Logger trace = Logger.getLogger(TAServerMain.class);
    
    /**
     * Every argument is lower-cased. An argument starting with "-" becomes a key with a null value
     * and is made the current key; each later non-dash argument overwrites that key's value, so
     * only the last one is kept. Arguments before the first dash are dropped. For example, "x
     * -START 80 90" gives {-start=90}.
     */
    private static final Map<String, Object> toMap(String[] args) {
        Map<String,Object> map = 
                new LinkedHashMap<>();
        String argParam = null;
        if(args != null) {
            for(String arg : args) {
                arg = arg != null ? arg.toLowerCase() : arg;
                if(arg != null && arg.startsWith("-")) {
                    map.put(arg,null);
                    argParam = arg;
                }else if(argParam != null){
                    map.put(argParam, arg);
                }
            }
        }
        return map;
    }
    
    public static void main(String[] args) throws DbException {
        ApplicationInitializer init = ApplicationInitializer.instance().init();

        // Schemas are set before the metadata is read and before the type models are initialized.
        init.getApplication().setAllCurrentSchema();
        trace.info(init.getApplication().getDaoMetadata());
        init.getApplication().initUnconnectedModel();

        Map<String,Object> argMap = toMap(args);
        
        // Is true only in the -start branch. Each connector receives this value.
        boolean allConnectorsRunning = false;
        // One list is shared by every connector, and the copy-on-write list lets it be added to
        // while another thread iterates over it.
        List<AbstractAction> actions = new CopyOnWriteArrayList<>();
        List<AbstractConnector> connectors = new ArrayList<>();
        // Every branch except -start passes port "0" to the Netty connectors.
        Object portValue = "0";
        if (argMap.containsKey("-start")) {
            portValue = argMap.get("-start");
            allConnectorsRunning = true;
            // A bare "-start" maps to null, and that becomes "0". With "-start 9000", the RTM and
            // HTTP connectors both get "9000".
            portValue = (portValue == null) ? "0" : portValue;
            connectors.add(new CoreConnector(init, allConnectorsRunning,actions));
            connectors.add(new ElasticsearchConnector(init, allConnectorsRunning,actions));
            connectors.add(new LuceneConnector(init, allConnectorsRunning,actions));
            connectors.add(new NettyRtmConnector(init, allConnectorsRunning, String.valueOf(portValue),actions));
            connectors.add(new NettyHttpConnector(init, allConnectorsRunning, String.valueOf(portValue),actions));
        }else if (argMap.containsKey(ConnectorType.ELASTICSEARCH_CLIENT.getOption())) {
            connectors.add(new ElasticsearchConnector(init, allConnectorsRunning,actions));
            connectors.add(new NettyHttpConnector(init, allConnectorsRunning, String.valueOf(portValue),actions));
        }else if (argMap.containsKey(ConnectorType.FGR_NATIVE_ES_CLIENT.getOption())
               || argMap.containsKey(ConnectorType.RULES.getOption())) {
            connectors.add(new CoreConnector(init, allConnectorsRunning,actions));
            // RTM first: the HTTP connector blocks while it serves
            connectors.add(new NettyRtmConnector(init, allConnectorsRunning, String.valueOf(portValue),actions));
            connectors.add(new NettyHttpConnector(init, allConnectorsRunning, String.valueOf(portValue),actions));
        }else if (!argMap.containsKey(ConnectorType.VIYA_CLIENT.getOption())) {
            connectors.add(new CliLuceneConnector(init, allConnectorsRunning,actions));
        }
        
        //start the connectors
        if(!connectors.isEmpty()) {
            // Connectors start one after another on the main thread, so a runNow call that does
            // not return holds back every connector after it in the list.
            for(AbstractConnector connector : connectors) {
                connector.runNow();
            }
        }
    }    
}
