package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The users of the product (FCM_USER in the system of record).
 */
public class UserAdminService {
    private final JdbcTemplate sor;

    public UserAdminService(DataSource sor) {
        this.sor = new JdbcTemplate(sor);
    }

    /** The user of that id; null when there is none. */
    public User getUser(Long id) throws ServiceException {
        try {
            List<User> users = sor.query("SELECT USER_ID AS ID, USER_NAME AS NAME, DISPLAY_NAME FROM FCM_USER WHERE USER_ID = ?",
                    BeanPropertyRowMapper.newInstance(User.class), id);
            return users.isEmpty() ? null : users.get(0);
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }
}
