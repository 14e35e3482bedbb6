package com.ralnoro.finance.fraud.engine.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts of the engines of a cluster, which a client spreads its connections over.
 */
public class ClusterInfo {
    public List<Member> members = new ArrayList<Member>();

    public void setMembers(final List<Member> members) {
        this.members = members;
    }

    public static class Member {
        public String host;

        public void setHost(final String host) {
            this.host = host;
        }
    }
}
