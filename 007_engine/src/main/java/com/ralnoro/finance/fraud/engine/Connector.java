package com.ralnoro.finance.fraud.engine;

import com.google.common.util.concurrent.RateLimiter;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.util.Factory;

import javax.naming.ConfigurationException;

/**
 * Base class for endpoints that receive transactions and hand them to an
 * {@link com.ralnoro.finance.fraud.engine.client.action.Action} for execution.
 */
public abstract class Connector implements Shutdownable, Stat.Visitable {

    private Cluster.Role clusterRole = Cluster.Role.BOTH;
    private boolean enabled = false;

    /**
     * Runtime that executes the submitted transactions.
     */
    protected OSE ose;

    /**
     * Each connector will have it's own throttle that can be adjusted to
     * reduce the TPS to the runtime.
     */
    protected RateLimiter throttle = RateLimiter.create(Double.POSITIVE_INFINITY);

    /**
     * Each connector will have it's own transaction factory; if none is configured
     * a default one is created on start.
     */
    protected Factory<ServerTransaction> transactionFactory;


    /**
    * Each connector will have at least one action injected that is executed to process
    * incoming transactions.
    */
    protected Action executeAction;

    private String name;

    /**
    * Describes the reply sent back to clients.
    */
    protected MessageContent replyMessageContent;

    /**
    * Stats
    */
    protected final CountStatistic recvStat = new CountStatistic(" Received");
    protected final ElapsedTimeStats replyStat = new ElapsedTimeStats(" Reply");

    /**
     * Set the MessageContent that will be returned to clients.
     * @param c the MessageContent describing the Transaction that will
     * be sent back to clients when execution is complete.
     */
    public void setReplyMessageContent(MessageContent c) {
        this.replyMessageContent = c;
    }

    /**
     * Connectors cannot be instantiated outside of the childs package or their
     * own package.
     */
    protected Connector() {}

    /**
     * Accept a message for processing.  Increments the receive
     * count statistic.
     * @param txn
     */
    protected void submitToExecutor(ServerTransaction txn) {
        // Counted before submission, so a message counts as received even if the runtime rejects
        // it.
        recvStat.increment();
        ose.submitToExecutor(txn);
    }

    @Override
    public void accept(Stat.Visitor visitor) {
        visitor.accept(executeAction);
        visitor.visit(recvStat);
        visitor.visit(replyStat);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Stored with brackets, so setName("in") makes getName() return "[in]".
        this.name = '[' + name + ']';
    }

    public void setExecuteAction(Action action) {
        this.executeAction = action;
    }

    public void setTpsLimit(int limit) {
        // The default rate is unlimited; a limit of 0 or below is rejected by RateLimiter.setRate.
        throttle.setRate(limit);
    }

    /**
     * Default role is BOTH which means that this connector is enabled whatever the
     * cluster role is.  Any other role enables this connector only while the cluster
     * is in that role.
     *
     * @param role
     */
    public void setClusterRole(Cluster.Role role) {
        clusterRole = role;
    }

    /**
     * Enables or disables this connector based on the current cluster role.
     */
    public final synchronized void clusterRoleChanged(Cluster.Role role) {
        // A connector whose role is BOTH, or matches the new role, is enabled; any other role
        // disables it. The enabled flag makes repeated notices of the same role no-ops, so
        // enable() and disable() run only on a real change.
        if (clusterRole != Cluster.Role.BOTH && role != clusterRole) {
            if (enabled) {
                disable();
                enabled = false;
            }
        } else {
            if (!enabled) {
                enable();
                enabled = true;
            }
        }
    }

    /**
     * Prefixes the stat names with this connector's endpoints; invoked on start.
     */
    protected abstract void updateStatNames();

    public void start(ServerContext ctx) throws Exception {
        // Runs before the reply content check, so subclass stat naming must not depend on
        // replyMessageContent.
        updateStatNames();
        if (replyMessageContent==null) {
            throw new ConfigurationException(getClass().getSimpleName() + ".replyMessageContent is not set");
        }
        // executeAction must be set before start; the default factory below is built from it.
        this.executeAction.start(ctx);
        // ose stays null until here, so submitToExecutor must not be reached before start.
        ose = ctx.ose;

        if (transactionFactory==null) {
            transactionFactory = new OSETransactionFactory(ctx.ose, this.executeAction);
        }

        // A pooled factory is started only after it is chosen, so next() is never called on an
        // unstarted pool.
        if (transactionFactory instanceof Pool) {
            ((Pool)transactionFactory).start();
        }
    }

    public abstract void prepareToShutdown();

    @Override
    public void shutdown() {
        executeAction.shutdown();
    }

    protected abstract void enable();

    protected abstract void disable();

}
