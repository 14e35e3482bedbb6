package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.sas.DeploymentId;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * The engines that work together. One member leads; each member tells its listeners its role
 * when it changes, and the leader asks the others to redeploy the scoring models.
 */
public interface Cluster {

    /** What a member does: lead, follow; connectors may ask for either or for both. */
    enum Role {
        BOTH, LEADER, FOLLOWER
    }

    class Member {
        public final int memberId;
        public final InetSocketAddress saddr;

        public Member(final int memberId, final InetSocketAddress saddr) {
            this.memberId = memberId;
            this.saddr = saddr;
        }

        @Override
        public String toString() {
            return memberId + "@" + saddr;
        }
    }

    interface Listener {
        void clusterRoleChanged(Role role, Member leader);

        void redeployRequested(DeploymentId deploymentId);
    }

    void addListener(Listener listener);

    void init();

    /** Joins the cluster; the listeners learn this member's role. */
    void start();

    void shutdown();

    boolean isLeader();

    Member getSelf();

    List<Member> members();

    /** Asks the other members to deploy the models this deployment names. */
    void sendRedeploySAS(DeploymentId deploymentId);
}
