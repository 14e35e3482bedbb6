package com.ralnoro.finance.fraud.engine.sas;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The command that starts a SAS scoring process, its working folder, the environment it is
 * given and the pattern of its log lines.
 */
public class SASProcessBuilder {
    private List<String> command = new ArrayList<String>();
    private File directory;
    private final Map<String, String> env = new HashMap<String, String>();
    private String logPattern = "%d %-5p [%t] %c - %m";

    public void setCommand(final List<String> command) {
        this.command = command;
    }

    public void setDirectory(final File directory) {
        this.directory = directory;
    }

    /** Variables added to the process's environment; callers may add more. */
    public Map<String, String> getEnv() {
        return env;
    }

    public void setEnv(final Map<String, String> env) {
        this.env.putAll(env);
    }

    public String getLogPattern() {
        return logPattern;
    }

    public void setLogPattern(final String logPattern) {
        this.logPattern = logPattern;
    }

    /**
     * A builder of the process that serves the shared memory buffer of that key (the caller puts
     * the key in the environment); its output and errors are read together.
     */
    public ProcessBuilder getProcessBuilder(final long sharedMemoryKey) {
        final ProcessBuilder pb = new ProcessBuilder(command).directory(directory).redirectErrorStream(true);
        pb.environment().putAll(env);
        return pb;
    }
}
