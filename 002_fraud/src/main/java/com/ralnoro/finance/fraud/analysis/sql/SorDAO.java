package com.ralnoro.finance.fraud.analysis.sql;

import com.ralnoro.finance.fraud.txserver.common.DbDAO;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.ibatis.session.SqlSession;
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

    /**
     * The names of the fields in the segments of the components of that category.
     */
    public Set<String> getExploreFields(final String category) {
        try (SqlSession sess = getSessionFactory().openSession()) {
            return new HashSet<String>(sess.<String>selectList("getExploreFields", category));
        }
    }
}
