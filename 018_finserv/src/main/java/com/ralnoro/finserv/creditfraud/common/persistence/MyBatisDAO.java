package com.ralnoro.finserv.creditfraud.common.persistence;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

/**
 * Runs the statements of a MyBatis session factory's mappers, a session per query.
 */
public class MyBatisDAO implements DAO {
    private final SqlSessionFactory sessionFactory;

    public MyBatisDAO(final SqlSessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /** The statement's result type decides what each row becomes; the type names it for the caller. */
    @Override
    public <T> List<T> getAll(final String statement, final Map<String, ?> params, final Class<T> type) {
        try (SqlSession session = sessionFactory.openSession()) {
            return session.selectList(statement, params);
        }
    }
}
