package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.Cluster;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;

/**
 * What the SAS implementations share: the engine reads the message API the models declared, and
 * the response request each kind of SAS call puts in smh_resp_req, encoded as they read it.
 */
public abstract class AbstractSAS implements SAS {
    /** The encoded smh_resp_req byte of each {@link SASAction.Type}, by ordinal. */
    protected byte[] encodedRespReq;

    protected AbstractSAS() {
    }

    /** A redeployment, speaking as the SAS it replaces. */
    protected AbstractSAS(final AbstractSAS previous) {
        this.encodedRespReq = previous.encodedRespReq;
    }

    /** Sets the message API encoding of the engine and its context to the models'. */
    @Override
    public void start(final ServerContext ctx) throws Exception {
        final MessageAPIEncoding apie = getSASMetadata().apie;
        ctx.setMessageApiEncoding(apie);
        final SASAction.Type[] types = SASAction.Type.values();
        encodedRespReq = new byte[types.length];
        for (int i = 0; i < types.length; i++) {
            encodedRespReq[i] = String.valueOf(types[i].respReq).getBytes(apie.encoding.charset)[0];
        }
    }

    @Override
    public void clusterRoleChanged(final Cluster.Role role, final Cluster.Member leader) {
    }
}
