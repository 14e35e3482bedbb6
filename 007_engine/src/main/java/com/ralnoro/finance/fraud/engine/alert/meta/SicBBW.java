package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A row of fcm_sic_bbw.
 */
public final class SicBBW {
	
    /**
     * The queue call result id.
     */
    public final int queue_call_result_id;

    /**
     * The merchant category code value.
     */
    public final String hct_mer_mcc;

    /**
     * The in-or-not-in indicator.
     */
    public final boolean not_in_ind;

    /**
     * Only rows from the Factory's query reach this constructor, so the three column names must
     * match its SELECT list.
     */
    private SicBBW(final ResultSet rs) throws SQLException {
        this.queue_call_result_id = rs.getInt("queue_call_result_id");
        // getInt returns 0 for SQL NULL, so wasNull is the only way to detect a missing id. The
        // check runs only when assertions are enabled.
        assert !rs.wasNull();
        this.hct_mer_mcc = rs.getString("hct_mer_mcc");
        this.not_in_ind = rs.getBoolean("not_in_ind");
    }

    /**
     * Rows come back sorted by queue_call_result_id, then not_in_ind, then hct_mer_mcc, so all
     * rows for one result id are adjacent. Logically deleted rows are excluded.
     */
    public static final class Factory extends MetadataFactory<SicBBW> {

        /** The SIC statement. */
        private static final String sql = "SELECT queue_call_result_id, not_in_ind, hct_mer_mcc "
                + "FROM fcm_sic_bbw WHERE logical_del_ind = '0' "
                + "ORDER BY queue_call_result_id, not_in_ind, hct_mer_mcc";

        /**
         * Create a new factory.
         *
         * @param db
         *            metadata database
         */
        public Factory(final SqlDatabase db) {
            super(new ElapsedTimeStats(MetadataFactory.getSelectStatName(db, "FCM_SIC_BBW")));
        }

        /**
         * Get rows from fcm_sic_bbw.
         *
         * @param cnxn
         *            database connection
         * @return the rows
         * @throws SQLException
         *             if there is a database error
         */
        public ArrayList<SicBBW> getSicBBWs(final SqlConnection cnxn) throws SQLException {
            return execute(cnxn, sql);
        }

        @Override
        protected SicBBW construct(final ResultSet rs) throws SQLException {
            return new SicBBW(rs);
        }
    }
}
