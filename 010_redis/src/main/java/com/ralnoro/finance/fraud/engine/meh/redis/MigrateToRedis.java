/*
 * Copies rows of one SQL table into Redis, one fixed-width window of the row update timestamp at a
 * time, and loops forever. run writes the key prefix, builds the codecs and restores the window
 * start before its loop calls migrateInterval; these must happen in that order, since
 * migrateRecord needs both codecs and the prefix. migrateInterval waits for the window to close,
 * selects its rows, hands each one to migrateRecord and then saves the window end in Redis. A
 * restart resumes from that saved end. The key, value and work buffers are reused for every
 * record.
 */
package com.ralnoro.finance.fraud.engine.meh.redis;

import com.ralnoro.finance.fraud.engine.client.SystemProperty;
import com.ralnoro.finance.fraud.engine.client.utils.ConfiguredTool;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEH;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.util.Bytes;
import com.ralnoro.finance.fraud.transaction.util.Utf8;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.beans.ConstructorProperties;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Migrates MEH data from the SQL schema to Redis
 */
public class MigrateToRedis {

  private static final Logger logger = Logger.getLogger(MigrateToRedis.class);

  /**
   * Redis key for the end of the last finished window, kept as an 8-byte long written by
   * setLastRunTime and read back at startup.
   */
  private static final byte[] lastRunMilliTimeKey =
      (MigrateToRedis.class.getSimpleName() + ".LastRunMilliTime").getBytes(Utf8.charset);

  /**
   * Width of each query window; 60000 ms gives one-minute windows.
   */
  private long intervalMillis = 60000L;
  private final String jdbcUrl;
  private final Properties connectionProperties;

  private final SQLByteStorage storage;
  private final String timestampColumn = "V_LAST_UPDT_TS";
  private final byte segmentId = 0;
  private final String tableName = "FMH_V_DATA";
  private final String selectSql;
  private final String oldestSql;

  private final RedisMEH redis;
  /**
   * Bytes 0 and 1 are written once in run; bytes 2 onward are overwritten for each record.
   */
  private final RedisMEH.Buffer keyBuf = new RedisMEH.Buffer();
  private final RedisMEH.Buffer valBuf = new RedisMEH.Buffer();
  /**
   * Scratch space passed to both codec encode calls.
   */
  private final RedisMEH.Buffer workBuf = new RedisMEH.Buffer();
  private final SimpleDateFormat dateFormat = new SimpleDateFormat(SystemProperty.MILLI_TIME_FORMAT.value);
  private final NumberFormat numberFormat = NumberFormat.getIntegerInstance();

  private Timestamp lastRunTime;
  private RedisMEH.Codec keyCodec;
  private RedisMEH.Codec valCodec;
  /**
   * Volatile because the shutdown hook thread reads it while the migration thread updates it.
   */
  private volatile long totalMigrateCount = 0;
  private int timeGuard = 1000; // 1 second

  /**
   * Writes into the same Properties object taken from the SQL MEH config, so it must be called
   * before connect is first used.
   */
  public void setCredentials(OmrHelper.Credential credential) {
    connectionProperties.setProperty("user", credential._username);
    connectionProperties.setProperty("password", credential._decodedPasswd);
  }

  @ConstructorProperties({"sqlMeh", "redisMeh"})
  public MigrateToRedis(SQLMEH sqlMeh, RedisMEH redisMeh) {
    this.jdbcUrl = sqlMeh.getConfig().connectionURL;
    this.connectionProperties = sqlMeh.getConfig().connectionProperties;
    this.storage = sqlMeh.database.storage;
    this.redis = redisMeh;
    // The window is half-open (>= start, < end), so a row whose timestamp lies on a boundary is
    // selected by exactly one window.
    this.selectSql =
        new StringBuilder()
            .append("SELECT V_MULTI_ORG_ID, V_UVR_KEY, V_BUILD_NUM, V_UVR_DATA_00, V_UVR_DATA_01, V_UVR_DATA_02, V_UVR_DATA_03, V_UVR_DATA_04, V_UVR_DATA_05, V_UVR_DATA_06, V_UVR_DATA_07 FROM ")
            .append(sqlMeh.database.schema).append(".").append(tableName).append(" WHERE V_UVR_ID='00' AND ")
            .append(timestampColumn).append(" >= ? AND ").append(timestampColumn).append(" < ?").toString();
    this.oldestSql =
        new StringBuilder().append("SELECT MIN(").append(timestampColumn).append(") FROM ")
            .append(sqlMeh.database.schema).append(".").append(tableName).append(" WHERE V_UVR_ID='00'")
            .toString();
    // Also runs when oldestRecordTimestamp calls System.exit, which then logs a total of 0.
    Runtime.getRuntime().addShutdownHook(new Thread(getClass().getSimpleName() + " ShutdownHook") {

      @Override
      public void run() {
        logger.info(numberFormat.format(totalMigrateCount) + " total records migrated");
      }

    });
  }

  Connection connect() throws SQLException {
    return DriverManager.getConnection(jdbcUrl, connectionProperties);
  }

  /**
   * With no saved value, the start is set one interval before the oldest row's timestamp and saved
   * at once, so a restart reuses it.
   */
  private Timestamp initializeLastRunTime() throws SQLException, Redis.ConnectException {
    try (Redis.SynchronousConnection conn = redis.redis.synchronousConnect();) {
      byte[] bytes = (byte[]) conn.get(lastRunMilliTimeKey);
      if (bytes != null) {
        long t = Bytes.getLong(bytes, 0);
        Timestamp lastRun = new Timestamp((t));
        logger.info("SQL MEH records last updated before " + dateFormat.format(lastRun) + " migrated previously.");
        return lastRun;
      } else {
        long t = oldestRecordTimestamp().getTime() - intervalMillis;
        setLastRunTime(conn, t);
        return new Timestamp(t);
      }
    }
  }

  private void migrateInterval(PreparedStatement ps, Redis.Connection redisConn) throws Redis.ConnectException,
      SQLException, InterruptedException {
    long now = System.currentTimeMillis();
    // Example: last run 12:00:00, interval 60000, guard 1000 gives next 12:01:00 and a sleep until
    // 12:01:01. When next is far in the past, there is no sleep and windows run back to back until
    // caught up.
    long next = lastRunTime.getTime() + intervalMillis;
    // Sleeps until timeGuard past the window end, so rows stamped just before the end that
    // commit slightly later are still seen.
    if (next + timeGuard >= now) {
      if (logger.isTraceEnabled()) logger.trace("Sleeping " + (next + timeGuard - now) + "ms");
      Thread.sleep(Math.max(0L, next + timeGuard - now));
    }
    // lastRunTime advances before the query, but Redis gets next only after every row is written.
    // If the loop fails first, a restart repeats this window.
    Timestamp prev = lastRunTime;
    lastRunTime = new Timestamp(next);
    ps.setTimestamp(1, prev);
    ps.setTimestamp(2, lastRunTime);
    if (logger.isTraceEnabled()) {
      logger.trace(selectSql + "    '" + dateFormat.format(prev) + "', '" + dateFormat.format(lastRunTime) + "'");
    }
    long cnt = 0;
    try (ResultSet rs = ps.executeQuery();) {
      while (rs.next()) {
        ++cnt;
        migrateRecord(rs, redisConn);
      }
    }
    totalMigrateCount += cnt;
    if (logger.isInfoEnabled() && cnt > 0) {
      logger.info(numberFormat.format(cnt) + " SQL records migrated from the update period '" + dateFormat.format(prev)
          + "' to '" + dateFormat.format(lastRunTime) + "'");
    }
    setLastRunTime(redisConn, next);
  }

  private void migrateRecord(ResultSet rs, Redis.Connection redisConn) throws SQLException, Redis.ConnectException {
    int multiOrg = rs.getInt(1);
    // The org id has only bytes 2 and 3 of the key.
    if (multiOrg > 0xFFFF) {
      throw new RuntimeException("MultiOrg " + multiOrg + " doesn't fit in two bytes!");
    }

    // Construct key data
    byte[] key = keyBuf.buf;
    // High byte first.
    key[2] = (byte) (multiOrg >> 8);
    key[3] = (byte) (multiOrg & 0xFF);
    // Key layout: kind byte, segment id, two org bytes, then the encoded trimmed key string from
    // offset 4.
    String s = rs.getString(2).trim();
    Encoding.DEFAULT.encode(s, s.length(), key, 4);
    keyBuf.size = 4 + s.length();
    // The encoded result is a separate array; keyBuf keeps its prefix for the next record.
    key = keyCodec.encode(keyBuf, workBuf);

    // Figure out Value: type byte, build number, SQL data
    byte[] sqlVal = storage.fetch(rs, 4);
    // A row with no fetched data is skipped and nothing is written to Redis.
    if (sqlVal == null) return;
    // Value layout: type byte 2, a 4-byte build number, then the SQL data. For example, 100 data
    // bytes give a 105-byte value.
    int redisValLen = 1 + Integer.BYTES + sqlVal.length;
    byte[] val = valBuf.ensureCapacity(redisValLen);
    val[0] = 2;
    int buildNum = rs.getInt(3);
    Bytes.putInt(val, 1, buildNum);
    System.arraycopy(sqlVal, 0, val, 5, sqlVal.length);
    valBuf.size = redisValLen;
    val = valCodec.encode(valBuf, workBuf);

    // A later window holding the same org and key overwrites the value written earlier.
    redisConn.set(key, val);
  }

  /**
   * Uses its own short-lived connection, separate from the one held open by run.
   */
  Timestamp oldestRecordTimestamp() throws SQLException {
    logger.trace(oldestSql);
    try (Connection cnxn = connect(); //
        PreparedStatement stmt = cnxn.prepareStatement(oldestSql);) {
      try (ResultSet rs = stmt.executeQuery();) {
        // MIN without GROUP BY returns one row, and that row is NULL when no row matches. So a
        // null here means there is nothing to migrate.
        if (rs.next()) {
          Timestamp oldest = rs.getTimestamp(1);
          if (oldest != null) {
            logger.info("Oldest SQL MEH record timestamp: " + dateFormat.format(oldest));
            return oldest;
          } else {
            logger.info("No SQL MEH records found?!  Nothing to migrate.");
            // exit ends the JVM; the return after it only satisfies the compiler.
            System.exit(0);
            return new Timestamp(System.currentTimeMillis());
          }
        } else {
          logger.info("No SQL MEH records found?!  Nothing to migrate.");
          System.exit(0);
          return new Timestamp(System.currentTimeMillis());
        }
      }
    }
  }

  private void run() throws Redis.ConnectException, SQLException, InterruptedException {
    // Key prefix: kind byte ('V') and segment id
    byte[] key = keyBuf.ensureCapacity(200);
    key[0] = 86;
    key[1] = segmentId;
    // Built here rather than in the constructor; migrateRecord uses both codecs.
    this.keyCodec = new RedisMEH.Codec(redis.keyDeflaterConfig);
    this.valCodec = new RedisMEH.Codec(redis.valDeflaterConfig);
    this.lastRunTime = initializeLastRunTime();
    try (Redis.Connection redisConn = redis.redis.synchronousConnect();
        Connection cnxn = connect();
        PreparedStatement ps = cnxn.prepareStatement(selectSql);) {
      // Never ends normally; any exception closes both connections and propagates to main.
      while (true) {
        migrateInterval(ps, redisConn);
      }
    }
  }

  /**
   * Read when each window is computed, so a change made while running applies from the next
   * window.
   */
  public void setIntervalMillis(int millis) {
    this.intervalMillis = millis;
  }

  private void setLastRunTime(Redis.Connection conn, long ts) throws Redis.ConnectException {
    byte[] value = new byte[8];
    // Written as 8 bytes at offset 0, matching the Bytes.getLong read in initializeLastRunTime.
    Bytes.putLong(value, 0, ts, 8);
    conn.set(lastRunMilliTimeKey, value);
  }

  /**
   * Larger values delay each window but give late-committing rows more time to become visible.
   */
  public void setTimeGuardMillis(int millis) {
    this.timeGuard = millis;
  }

  public static void main(String... args) throws Exception {
    new Main(args).run();
  }

  /**
   * Command-line entry that builds the configured MigrateToRedis bean and runs its loop.
   */
  private static class Main extends ConfiguredTool {

    protected Main(String[] args) {
      super(args, "migrateToRedis", "ose.xml");
    }

    @Override
    protected Logger constructLogger() {
      Logger result = Logger.getLogger(MigrateToRedis.class);
      // Logged because setTimestamp and dateFormat, used without a Calendar or explicit zone,
      // follow the JVM default time zone.
      result.info("System timezone is " + TimeZone.getDefault());
      return result;
    }

    @Override
    protected void run0() throws Exception {
      // The bean named beanName must be a MigrateToRedis built from the tool's configuration.
      MigrateToRedis m = getBean(beanName, MigrateToRedis.class);
      m.run();
    }

  }

}
