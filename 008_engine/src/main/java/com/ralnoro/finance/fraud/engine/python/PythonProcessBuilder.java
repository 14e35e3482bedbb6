/*
 * Builds the ProcessBuilder used to launch a Python process from a configured command template.
 * setCommand splits a command string into arguments and rejects --log and --port, while setEnv and
 * setCWD adjust the embedded template. getProcessBuilder copies the template for one launch and
 * appends a per-process log file path and the configured port. The embedded builder is never
 * started itself: each getProcessBuilder call returns a fresh ProcessBuilder with its own argument
 * list.
 */
package com.ralnoro.finance.fraud.engine.python;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/*
    This class encapsulates a java.lang.ProcessBuilder instance.  Utility
    functions are provided for changing the embedded ProcessBuilder instance.
 */

public class PythonProcessBuilder
{
    private static final Logger logger = Logger.getLogger(PythonProcessBuilder.class);

    private final ProcessBuilder builder;

    /**
     * String.format fills this with the identifying number first and the timestamp second, which
     * is why setLogPattern enforces that order.
     */
    protected String logPattern = "python_%d_%s.log";
        // %d = identifying number
        // %s = timestamp
    
    private static AtomicBoolean prtEnv = new AtomicBoolean(true);
    
    private static String[] splitCommand(String command)
    {
        // Splits on whitespace only where an even number of double quotes follows, that is,
        // outside quoted text; for example python "my app.py" -v gives python, my app.py (after
        // the quotes are stripped below) and -v.
        String[] rv = command.split("\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
        for (int i = 0; i < rv.length; i++)
        {
            String s = rv[i];
            // Only tokens that both begin and end with a quote lose them; a token like a="b c"
            // keeps its inner quotes.
            if (s.startsWith("\"") && s.endsWith("\""))
            {
                rv[i] = s.substring(1, s.length()-1);
            }
        }
        
        return rv;
    }
    
    public PythonProcessBuilder()
    {
        // Placeholder command until setCommand is called.
        builder = new ProcessBuilder("\"command\" is not set");
    }
    
    public ProcessBuilder getProcessBuilder(long identifyingInt, PythonConfig cfg)
    {
        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(builder.directory());

        // we need a new list that can be modified without affecting embedded
        // ProcessBuilder
        pb.command(new ArrayList<>(builder.command()));

        // getCommandArgumentIndex0 searches the embedded command, whose indexes match this copy.
        // After setCommand, --log is absent, so the flag and pattern are appended and x points at
        // the pattern slot, which is then overwritten with the real path.
        int x = getCommandArgumentIndex("--log", logPattern, pb);
        String timestamp = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
        // For id 3 and the default pattern this yields logDir + python_3_<14-digit timestamp>.log;
        // logDir is joined directly, so it needs its own trailing separator.
        String logPathName = cfg.logDir + String.format(logPattern, identifyingInt, timestamp);
        pb.command().set(x, logPathName);

        // Appends --port and the port when missing; the index is not used because the appended
        // value is already final.
        x = getCommandArgumentIndex("--port", Integer.toString(cfg.serverPort), pb);
        
        if (logger.isInfoEnabled())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("COMMAND: ");
            StringBuilders.append(sb, pb.command(), " ");
            logger.info(sb.toString());
            if (prtEnv.compareAndSet(true, false)) {
                // only the variable names; values may hold credentials
                logger.debug("ENVIRONMENT: " + builder.environment().keySet());
            }
        }
        
        return pb;
    }

    public Map<String, String> getEnv()
    {
        return builder.environment();
    }

    public void setEnv(Map<String, String> env)
    {
        builder.environment().putAll(env);
    }

    public void setCWD(String cwd)
    {
        // An empty string is treated like null.
        if ( (cwd == null) || (cwd.length() == 0) )
        {
            // null means the working directory of the current Java process
            builder.directory(null);
        }
        else
        {
            File dir = new File(cwd);
            // Creates the directory and any parents; the result is not checked, so a failure shows
            // only when the process is started.
            dir.mkdirs();
            builder.directory(dir);
        }
    }

    public String getCommandArgument(String cmd)
    {
        return builder.command().get(getCommandArgumentIndex(cmd));
    }

    public int getCommandArgumentIndex(String s)
    {
        int rv = getCommandArgumentIndex0(s);
        // A value always follows its flag, so index 0 is never a value position and any positive
        // result is a real hit.
        if (rv > 0) { return rv; }
        StringBuilder sb = new StringBuilder();
        sb.append("'").append(s).append("' not found in: ");
        StringBuilders.append(sb, builder.command(), " ");
        throw new ConfigurationException(sb.toString());
    }

    private int getCommandArgumentIndex0(String s)
    {
        List<String> list = builder.command();
        int e = list.size();
        for (int i = 0; i < e; i++)
        {
            // Flags match case-insensitively; the first match wins, and a flag in last position
            // with no value throws.
            if (list.get(i).equalsIgnoreCase(s)) {
                int rv = i+1;
                if (rv < e) { return rv; }
                StringBuilder sb = new StringBuilder();
                sb.append("'").append(s).append("' has no value in: ");
                StringBuilders.append(sb, list, " ");
                throw new ConfigurationException(sb.toString());
            }
        }
        return -1;
    }
    
    public int getCommandArgumentIndex(String s, String dflt, ProcessBuilder builder)
    {
        int rv = getCommandArgumentIndex0(s);
        if (rv > 0) { return rv; }
        List<String> list = builder.command();
        // Appends to the list of the builder passed in, not the embedded one.
        list.add(s);
        list.add(dflt);
        return list.size()-1;
    }

    public void setCommand(String command)
    {
        builder.command(splitCommand(command));
        // Rejected because getProcessBuilder supplies both flags itself.
        if (getCommandArgumentIndex0("--log") > 0) { throw new ConfigurationException("'-log' should not be set"); }
        if (getCommandArgumentIndex0("--port") > 0) { throw new ConfigurationException("'-port' should not be set"); }
    }
    
    public void setLogPattern(String pattern)
    {
        if (!pattern.contains("%d"))
        {
            throw new ConfigurationException("Log patterns must contain a %\"d\".");
        }
        int ts = pattern.indexOf("%s");
        // Rejects, for example, py_%s_%d.log, where String.format would apply %d to the timestamp
        // string and throw.
        if ((ts >= 0) && (ts < pattern.indexOf("%d")))
        {
            throw new ConfigurationException("Log patterns must place %\"s\" after %\"d\".");
        }
        logPattern = pattern;
    }
    
    public String getLogPattern()
    {
        return logPattern;
    }
}
