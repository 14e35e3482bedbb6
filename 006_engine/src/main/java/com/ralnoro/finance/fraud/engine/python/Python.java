/*
 * Base type for the Python scoring layer: start(ServerContext) keeps the context's OSE and then
 * calls the subclass's no-argument start; subclasses supply submit, stop, redeploy and display.
 */
package com.ralnoro.finance.fraud.engine.python;

import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;

public abstract class Python implements Shutdownable, Stat.Visitable {

    private OSE ose;

    public void start(ServerContext ctx) throws Exception {
        // Save reference to the ose
        this.ose = ctx.ose;

        // Runs after ose is assigned, so subclass start code can rely on it.
        start();
    }

    @Override
    public void accept(Stat.Visitor v) {
    }

    public abstract void submit(ServerTransaction transaction);

    public abstract void start();

    public abstract void stop();

    public abstract void redeploy();

    public abstract String display();

}
