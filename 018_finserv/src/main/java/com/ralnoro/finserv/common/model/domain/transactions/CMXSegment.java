package com.ralnoro.finserv.common.model.domain.transactions;

/**
 * The columns of the CMX segment that the analysis server reads by name.
 */
public enum CMXSegment {
    CMX_TRAN_ID,
    CMX_CREATE_TIMESTAMP
}
