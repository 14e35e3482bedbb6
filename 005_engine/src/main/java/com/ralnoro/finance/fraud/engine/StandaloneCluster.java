/*
 * Acts as a cluster that holds only this engine, a Member built from 0 and the loopback address
 * with port 0, so it always reports itself as leader and as the sole member. Listeners added
 * before start hear one LEADER role change when start runs. Listeners added later hear nothing.
 * There is no one to tell of a SAS redeploy.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.sas.DeploymentId;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A cluster of one engine, which leads.
 */
public class StandaloneCluster implements Cluster {
    /**
     * Copy-on-write, so start can walk the list while another thread adds a listener without a
     * ConcurrentModificationException.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final Member self = new Member(0, new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));

    @Override
    public void addListener(final Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void init() {
    }

    @Override
    public void start() {
        // Each call to start notifies every listener again.
        for (final Listener l : listeners) l.clusterRoleChanged(Role.LEADER, self);
    }

    @Override
    public void shutdown() {
    }

    @Override
    public boolean isLeader() {
        return true;
    }

    @Override
    public Member getSelf() {
        return self;
    }

    @Override
    public List<Member> members() {
        return Collections.singletonList(self);
    }

    /** There is no other member to tell. */
    @Override
    public void sendRedeploySAS(final DeploymentId deploymentId) {
    }
}
