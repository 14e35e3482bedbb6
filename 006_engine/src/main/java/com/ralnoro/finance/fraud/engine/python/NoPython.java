/*
 * Disables Python scoring: submitted transactions are dropped, the lifecycle calls do nothing, and
 * display reports that Python is inactive.
 */
package com.ralnoro.finance.fraud.engine.python;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;

public class NoPython extends Python {

    @Override
    public void start(ServerContext ctx) throws Exception {
        // Does not call the base start, so no OSE reference is kept and the no-argument start
        // never runs; only the default message encoding is set.
        ctx.setMessageApiEncoding(MessageAPIEncoding.getDefault());
    }

    @Override
    public void submit(ServerTransaction transaction) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void redeploy() {
    }

    @Override
    public String display() {
        return "Python is not active";
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void accept(Stat.Visitor v) {
    }
}
