/*
 * Stand-in for the constants of IBM MQ's Java client that the project names (see MQQueueManager).
 */
package com.ibm.mq.constants;

/**
 * Only a few of IBM MQ's CMQC constants are declared here, unlike the full interface.
 */
public interface CMQC {
    int MQOO_INPUT_AS_Q_DEF = 1;
    int MQOO_OUTPUT = 16;
    int MQOO_INQUIRE = 32;
    int MQOO_FAIL_IF_QUIESCING = 8192;
    int MQGMO_WAIT = 1;
    int MQGMO_FAIL_IF_QUIESCING = 8192;
    int MQMO_MATCH_MSG_ID = 1;
    int MQMT_REQUEST = 1;
    int MQCC_FAILED = 2;
    int MQRC_CONNECTION_BROKEN = 2009;
    int MQRC_NO_MSG_AVAILABLE = 2033;
    int MQRC_Q_MGR_NOT_AVAILABLE = 2059;
    String TRANSPORT_PROPERTY = "transport";
    String TRANSPORT_MQSERIES_BINDINGS = "MQSeries Bindings";
    String TRANSPORT_MQSERIES_CLIENT = "MQSeries Client";
    String HOST_NAME_PROPERTY = "hostname";
    String PORT_PROPERTY = "port";
    String CHANNEL_PROPERTY = "channel";
    String USER_ID_PROPERTY = "userID";
}
