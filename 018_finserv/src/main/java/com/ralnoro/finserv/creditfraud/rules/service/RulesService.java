package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StringUtils;

/**
 * The lookup lists of the rules (FCM_LOOKUP_LIST in the system of record) and their contents: the
 * rows of each list's contents table, whose columns are the list's fields. Contents are added and
 * deleted by the values of those fields, from a map keyed by their upper-case names or from a
 * transaction of the transaction data repository.
 */
public class RulesService {
    private static final String LOOKUP_LISTS = "SELECT LOOKUP_LIST_ID AS ID, LOOKUP_LIST_NAME AS NAME, LOOKUP_LIST_DESC AS DESCRIPTION, "
            + "BUSINESS_UNIT_ID, CONTENTS_TABLE_NAME, ACTIVE_IND AS ACTIVE FROM FCM_LOOKUP_LIST";

    private final JdbcTemplate sor;
    private final JdbcTemplate tdr;

    public RulesService(DataSource sor, DataSource tdr) {
        this.sor = new JdbcTemplate(sor);
        this.tdr = new JdbcTemplate(tdr);
    }

    /**
     * The business unit's lookup lists (only the active ones for ACTIVE), by id or by name when
     * orderByName is true, from the start-th (0 when null), count of them (all when null).
     */
    public List<LookupList> getLookupLists(Integer start, Integer count, LookupList.LookupListQueryType queryType,
            boolean descending, Long businessUnitId, Boolean orderByName) throws ServiceException {
        List<Object> params = new ArrayList<Object>();
        params.add(businessUnitId);
        params.add(start == null ? 0 : start);
        if (count != null) {
            params.add(count);
        }
        try {
            return sor.query(LOOKUP_LISTS + " WHERE BUSINESS_UNIT_ID = ?" + (queryType == LookupList.LookupListQueryType.ACTIVE ? " AND ACTIVE_IND = '1'" : "")
                    + " ORDER BY " + (Boolean.TRUE.equals(orderByName) ? "LOOKUP_LIST_NAME" : "LOOKUP_LIST_ID") + (descending ? " DESC" : "")
                    + " OFFSET ? ROWS" + (count == null ? "" : " FETCH NEXT ? ROWS ONLY"), BeanPropertyRowMapper.newInstance(LookupList.class), params.toArray());
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /** The lookup list of that id; a ServiceException when there is none. */
    public LookupList getLookupList(Integer id) throws ServiceException {
        try {
            List<LookupList> lists = sor.query(LOOKUP_LISTS + " WHERE LOOKUP_LIST_ID = ?", BeanPropertyRowMapper.newInstance(LookupList.class), id);
            if (lists.isEmpty()) {
                throw new ServiceException("lookup list " + id + " does not exist");
            }
            return lists.get(0);
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /** The rows of the list's contents from the start-th, count of them, in the order of their fields. */
    @SuppressWarnings("rawtypes")
    public List<Map> getLookupListContents(LookupList list, int start, int count)
            throws ServiceException, BadLookupListContentsFieldNameException, BadLookupListContentsFileNameException {
        try {
            String fields = StringUtils.collectionToCommaDelimitedString(fields(list));
            return new ArrayList<Map>(sor.queryForList("SELECT " + fields + " FROM " + list.getContentsTableName() + " ORDER BY " + fields
                    + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY", start, count));
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /** Adds the row of the transaction's values of the list's fields; false when there is no such transaction. */
    public boolean addLookupListContentFromTrx(LookupList list, String table, String transactionId)
            throws ServiceException, LookupListUpdateContentException {
        Map<String, Object> transaction = transaction(table, transactionId);
        if (transaction != null) {
            addLookupListContent(list, transaction);
        }
        return transaction != null;
    }

    /** Adds the row of the content's values of the list's fields. */
    public void addLookupListContent(LookupList list, Map<String, Object> content) throws ServiceException, LookupListUpdateContentException {
        List<String> fields = updatedFields(list);
        List<Object> values = new ArrayList<Object>();
        for (String field : fields) {
            values.add(content.get(field));
        }
        update(list, "INSERT INTO " + list.getContentsTableName() + " (" + StringUtils.collectionToCommaDelimitedString(fields)
                + ") VALUES (" + StringUtils.collectionToCommaDelimitedString(Collections.nCopies(fields.size(), "?")) + ")", values);
    }

    /** Deletes the rows that have the transaction's values of the list's fields. */
    public void deleteLookupListContentFromTrx(LookupList list, String table, String transactionId)
            throws ServiceException, LookupListUpdateContentException {
        Map<String, Object> transaction = transaction(table, transactionId);
        if (transaction != null) {
            deleteLookupListContent(list, transaction);
        }
    }

    /** Deletes the rows that have the content's values of those of the list's fields that it holds. */
    public void deleteLookupListContent(LookupList list, Map<String, Object> content) throws ServiceException, LookupListUpdateContentException {
        List<String> conditions = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        for (String field : updatedFields(list)) {
            if (content.get(field) != null) {
                conditions.add(field + " = ?");
                values.add(content.get(field));
            }
        }
        if (conditions.isEmpty()) {
            throw new LookupListUpdateContentException("the content holds no field of lookup list " + list.getId(), null);
        }
        update(list, "DELETE FROM " + list.getContentsTableName() + " WHERE " + StringUtils.collectionToDelimitedString(conditions, " AND "), values);
    }

    /** The columns of the list's contents table. */
    private List<String> fields(LookupList list) throws BadLookupListContentsFileNameException {
        List<String> fields = sor.execute((ConnectionCallback<List<String>>) c -> {
            List<String> columns = new ArrayList<String>();
            try (ResultSet rs = c.getMetaData().getColumns(null, null, list.getContentsTableName(), null)) {
                while (rs.next()) {
                    if (rs.getString("TABLE_NAME").equals(list.getContentsTableName())) {
                        columns.add(rs.getString("COLUMN_NAME"));
                    }
                }
            }
            return columns;
        });
        if (fields.isEmpty()) {
            throw new BadLookupListContentsFileNameException("lookup list " + list.getId() + " has no contents table " + list.getContentsTableName(), null);
        }
        return fields;
    }

    private List<String> updatedFields(LookupList list) throws LookupListUpdateContentException {
        try {
            return fields(list);
        } catch (BadLookupListContentsFileNameException | DataAccessException e) {
            throw new LookupListUpdateContentException(e.getMessage(), e);
        }
    }

    private void update(LookupList list, String sql, List<Object> values) throws LookupListUpdateContentException {
        try {
            sor.update(sql, values.toArray());
        } catch (DataAccessException e) {
            throw new LookupListUpdateContentException("lookup list " + list.getId() + ": " + e.getMessage(), e);
        }
    }

    /** The transaction of that id in the table; null when there is none. */
    private Map<String, Object> transaction(String table, String transactionId) throws ServiceException {
        try {
            List<Map<String, Object>> rows = tdr.queryForList("SELECT * FROM " + table + " WHERE CMX_TRAN_ID = ?", transactionId);
            return rows.isEmpty() ? null : rows.get(0);
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }
}
