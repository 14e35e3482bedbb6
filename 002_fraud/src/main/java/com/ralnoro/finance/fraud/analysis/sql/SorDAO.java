package com.ralnoro.finance.fraud.analysis.sql;

import com.ralnoro.finance.fraud.txserver.common.DbDAO;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.stereotype.Component;

/**
 * Reads the system of record.
 */
@Component
public class SorDAO extends DbDAO {
    @Inject
    public SorDAO(@Named("sorSqlSessionFactory") final SqlSessionFactory sf) {
        setSessionFactory(sf);
    }
}
