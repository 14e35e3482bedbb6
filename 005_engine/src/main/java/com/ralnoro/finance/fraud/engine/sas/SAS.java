package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.Cluster;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;

/**
 * The scoring models: they score transactions and resolve the keys of their history.
 */
public interface SAS extends Shutdownable, Stat.Visitable {

    /** Starts scoring; sets the message API encoding of the engine and of the context. */
    void start(ServerContext ctx) throws Exception;

    /** Deploys the models anew: the SAS that scores from now on. */
    SAS redeploy(DeploymentId deploymentId) throws Exception;

    /** Scores the transaction, or resolves its keys, in place. */
    void submit(ServerTransaction txn, SASAction.Type type) throws InterruptedException;

    /** What the models declared when they started: multi-orgs, models, history segments. */
    SASMetadata getSASMetadata();

    void clusterRoleChanged(Cluster.Role role, Cluster.Member leader);
}
