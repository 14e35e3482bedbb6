/*
 * Opens JDBC connections for one of several preset environments and reads query rows or column
 * metadata into insertion-ordered maps. Each DBEnv constant decrypts its connection settings
 * through CryptUtils when the enum initializes, and connect uses the resulting driver, URL, user
 * and password. extractBatch opens one connection per SQL text, runs each through extract on a
 * supplied executor, joins the row lists, and then closes every connection. extract can pass rows
 * to a ResultListCallback in chunks. main prints the column names of given tables.
 */
package com.ralnoro.finance.fraud.txserver.test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class JDBCExtract {
	   // JDBC driver names
		static final String JDBC_ORA_DRIVER = "oracle.jdbc.driver.OracleDriver";
		static final String JDBC_DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver";
		
		private final DBEnv env;
		
		/**
		 * extract calls isReady after each row and passes the current chunk to onResult. It clears
		 * that same list right after the call, so an implementation must copy any rows it keeps.
		 * Once isClose returns true, no more rows are read.
		 */
		static abstract class ResultListCallback<K,V> {
			
			
			
			/**
			 * @return true when the rows gathered so far should be handed to onResult
			 */
			public abstract boolean isReady();
			public abstract void onResult(List<Map<K,V>> res) throws Exception;
			
			/**
			 * @return true to stop reading further rows
			 */
			public boolean isClose() {
				return false;
			}
			public void dumpStats(long millisEnd) {};
		}
		/**
		 * Prepopulated environment, useful for testing and cmd line inspection dev.
		 *
		 */
		static enum DBEnv {
			/**
			 * The second argument of each constant is Base64 ciphertext of "url|user|pass",
			 * decrypted by the constructor below.
			 */
			D17(
					"oracle.jdbc.driver.OracleDriver",
							"bCBiUUGJ45B+6hTnNxtWg7WCni1Pjx/fFzLx3sGEouxm8F++0rFhx+3YGmno9uCCfRUnHLbt+p0RI+OCfBNfkEGoI8eh0LtdOoDvL95SxFQ="
					),
			
			D18(
					"com.ibm.db2.jcc.DB2Driver",
					"+bIoFjY/zaCoLs8heEAbvK2ZygtCneWM060nzqrRWz4uF9Xiy0ZnELEjKCDsgGMjHeaJ56/TJp3YycS7MdYcZvzXZr4kVcTWXq4Ra/3wJ7ctve0bGaFaC3h+uG0b34d5wO5rixEZLQSAn3/4aL9Xuw=="
					),
			
			RAPTOR05(
					"com.ibm.db2.jcc.DB2Driver",
					"CV80wAcbGYIt6lcLGTzB7ozodoxj1m3lSNvANmXAp2buh1U4YJj2Kg+DsnKeR7vBun6dwE/4NQGsF+P+tjFzdFxHxlwESa77AzDXEJH6PqzY/HJGqnqfB7aYxiiLXy5rWgAiLzjKKaAmp82pLhpfxKdmd+0FH83zq5NQC3mwGPPk//tOnFrzenhie3VJ9+zX"
					),
			
			FMLAXSORH(
					"oracle.jdbc.driver.OracleDriver",
					"bCBiUUGJ45B+6hTnNxtWg8YLHBWyuWn751iQ2aucho/sL3L8uYY4+bX/7njP1s+j9dBhDhnsLsGjcy+cdRhwe8h6sHMwWsSiCTUrWfi3aOm64J9Cq+Y/+IuLaacMdjdd"
					),
			
			VKDB(
					"oracle.jdbc.driver.OracleDriver", 
					"bCBiUUGJ45B+6hTnNxtWg3LDBDH1/wmKit6rfxy7lCsyAYPBhdQmkVeCtWFSDcgKQHqEO2mmmPf9PLnqi1yXoxYciMpCWkOqYt2POEbYi0K+P3VIp1FCXYsrkghjgf/Y"
					);

			
			/**
			 * These stay null when decryption returns null, because the constructor assigns them
			 * only on success.
			 */
			private String jdbcDriver = null;
			private String dbUrl = null;
			private String user = null;
			private String pass = null;

			
			//encrypted format: db_url|user|pass
			DBEnv(String jdbcDriver, String encryptedValue) {
				
				// This runs once per constant during enum initialization. An exception here fails
				// class initialization, which leaves every constant unusable.
				String decryptedValue = CryptUtils.decrypt(encryptedValue);
				if(decryptedValue != null) {
					String[] parts = decryptedValue.split("\\|");
					if (parts == null || parts.length < 3)
						throw new IllegalArgumentException("bad algo key provided");
					this.jdbcDriver = jdbcDriver;
					this.dbUrl = parts[0];
					this.user = parts[1];
					this.pass = parts[2];
				}
				
			}

			
			DBEnv(String jdbcDriver, String dbUrl, String user, String pass) {
				this.jdbcDriver = jdbcDriver;
				this.dbUrl = dbUrl;
				this.user = user;
				this.pass = pass;
			}
			
			
			@Override
			public String toString() {
				StringBuilder builder = new StringBuilder();
				builder.append("\ndriver:"+jdbcDriver);
				builder.append("\nurl:"+dbUrl);
				builder.append("\nuser:"+user);
				// The password is masked because connect prints the whole environment.
				builder.append("\npass:"+(pass == null ? null : "****"));
				return builder.toString();
			}
	}
		
		
		public JDBCExtract() {
			// With no environment given, D17 is used.
			this.env = DBEnv.D17;
		}
		
		public JDBCExtract(DBEnv env) {
			this.env = env;
		}
	
		
		//-------------------------------
		// CONNECT/DISCONNECT
		//-------------------------------
		
		public Connection connect() throws SQLException, ClassNotFoundException {
		    Connection conn = null;
		    //STEP 2: Register JDBC driver
		    Class.forName(env.jdbcDriver);
		    //STEP 3: Open a connection
		    System.out.println("Connecting to database..." + env);
		    // The connection is returned open; the caller must close it, for example through
		    // disconnect.
		    conn = DriverManager.getConnection(env.dbUrl, env.user, env.pass);
		    return conn;
		}
		
		
		//-------------------------------
		// EXTRACT
		//-------------------------------
		public List<Map<String, Object>> extractBatch(final List<String> extractNameList,
				ExecutorService pool) throws Exception {
			// With no callback, every row comes back in the returned list.
			return extractBatch(extractNameList, pool, null);

		}
		
		/**
		 * Generic batch/namelist oriented extract of rows vs columns, one connection per sql
		 * @param extractNameList
		 */
		public List<Map<String, Object>> extractBatch(final List<String> extractNameList,
				ExecutorService pool, final ResultListCallback<String, Object> cb) throws Exception {
			
			List<Connection> conns = new ArrayList<Connection>();
			List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
			
			// Futures sit in a HashSet, so results are joined in no fixed relation to the order of
			// extractNameList.
			Set<Future<List<Map<String, Object>>>> futures = new HashSet<>();
			try {


			//connect to the database
			for (final String sql : extractNameList) {

				// Connections open one at a time on the calling thread. If one fails, the finally
				// block still closes those already added to conns.
				final Connection conn = connect();
			
				Callable<List<Map<String, Object>>> task = new Callable<List<Map<String, Object>>>() {

					@Override
					public List<Map<String, Object>> call() throws Exception {
						// With a callback, the returned list holds only the rows read after the
						// last hand-over, which were also passed to the final onResult.
						return extract(conn, sql, cb);

					}
				};
				
				
				//submit
				Future<List<Map<String, Object>>> future = pool.submit(task);
				futures.add(future);
				conns.add(conn);
			}
			
			
			//gather
			long start = System.currentTimeMillis();
			for (Future<List<Map<String, Object>>> future : futures) {
				// get blocks until the task ends. A task failure is rethrown wrapped in
				// ExecutionException, which ends the gather and runs the finally block.
				List<Map<String, Object>> val = future.get();
				ret.addAll(val);
			}
			long stop = System.currentTimeMillis();
			// The printed time covers only waiting for results, not opening connections or
			// submitting tasks.
			System.out.println(stop-start+"MS");
			
			
			} finally {
			// Connections are closed after every task has finished, or when the batch fails.
			for(Connection conn : conns) {
				disconnect(conn);
			}
			}
			return ret;
		}
		
		
		/**
		 * 
		 * Extract info for each column in the db with the given schema,table
		 * @param conn
		 * @param schemaName
		 * @param table
		 * @return map of upper case column name to a formatted description containing name, type name, data type, precision and scale
		 * @throws Exception
		 */
		public Map<String, Object> extractColumnMetaData(Connection conn, String schemaName, String table) throws Exception {


			Map<String, Object> result = new LinkedHashMap<>();
			StringBuilder builder = new StringBuilder();

			// read the column types from the metadata
			DatabaseMetaData metaData = conn.getMetaData();
			// schemaName and table act as patterns, so "_" and "%" match as wildcards, and a null
			// schema does not narrow the search. If several matched tables share a column name,
			// the later entry overwrites the earlier one.
			try (ResultSet res = metaData.getColumns(null, schemaName, table, null)) {
				while (res.next()) {
					String name = res.getString("COLUMN_NAME").toUpperCase();
					int dataType = res.getInt("DATA_TYPE");
					int precision = res.getInt("COLUMN_SIZE");
					int scale = res.getInt("DECIMAL_DIGITS");
					String typeName = res.getString("TYPE_NAME");
					
					// Each value starts with a comma, for example
					// ",name:ID,typeName:NUMBER,dataType:2,precision:10,scale:0".
					builder.append(",name:" + name);
					builder.append(",typeName:" + typeName);
					builder.append(",dataType:" + dataType);
					builder.append(",precision:" + precision);
					builder.append(",scale:" + scale);

					result.put(name, builder.toString());
					builder.setLength(0);
				}
			}
			return result;
		}

		/**
		 * Simple extract to list of maps (column, value)
		 * @param conn
		 * @param sql
		 * @return
		 */
		public List<Map<String, Object>> extract(Connection conn, final String sql) throws Exception{
			return extract(conn, sql, null);
		}


		//-------------------------------
		// EXTRACT
		//-------------------------------
		/**
		 * Simple extract to list of maps (column, value)
		 * @param conn
		 * @param sql
		 * @param cb optional callback receiving the rows in chunks
		 * @return
		 */
		public List<Map<String, Object>> extract(Connection conn, final String sql, ResultListCallback<String, Object> cb) throws Exception{
		   Statement stmt = null;
		   ResultSet rs = null;
		   List<Map<String, Object>> ret = null;
		   System.out.println(Thread.currentThread().getName()+" "+"Creating statement..."+sql);
		   // The statement is created outside the try, so if this fails the callback is never
		   // called.
		   stmt = conn.createStatement();
		   try {
			   rs = stmt.executeQuery(sql);
		       ResultSetMetaData md = rs.getMetaData();
		       int columnCount = md.getColumnCount();
		       ret = new ArrayList<>();
		       while (rs.next()) {
		    	   Map<String, Object> row = new LinkedHashMap<>();
		    	   for (int i = 1; i <= columnCount; i++ ) {
		    		   // Keys are column labels, so aliases replace names. When a query has two
		    		   // columns with the same label, the later column's value is the one kept.
		    		   row.put(md.getColumnLabel(i), rs.getObject(i));
		    	   }
		    	   ret.add(row);
		    	   
		    	   // A callback that becomes ready every 100 rows gets rows 1–100, then 101–200,
		    	   // each time in the same list object.
		    	   if(cb != null && cb.isReady()) {
		    		   cb.onResult(ret);
		    		   ret.clear(); //clear result after it was handed over
		    	   }
		    	   

		    	   if(cb != null && cb.isClose()) {
		    		   // Returning here still runs the finally block, which passes this list to
		    		   // onResult before it is returned.
		    		   return ret;
		    	   }
		       }


		   } finally {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				// The callback runs even when the query throws. ret is still null if executeQuery
				// or getMetaData failed, so onResult can receive null.
				if(cb != null) {
					cb.onResult(ret);
					cb.dumpStats(System.currentTimeMillis());
				}
		   }

		   return ret;
		}
		

		
		//-------------------------------
		// DISCONNECT
		//-------------------------------

		public void disconnect(Connection conn) {
			try {
				if (conn != null)
					conn.close();

			} catch (SQLException se) {
				se.printStackTrace();
			}
			// The farewell is printed even when conn was null or close failed.
			System.out.println("\nGoodbye!");
		}
		
		/**
		 * The first argument is ENV or ENV@SCHEMA and the rest are table names. For example, D17@S
		 * T1 T2 prints the column names of T1 and T2 over one connection.
		 */
		public static void main(String[] args) {
			
			/*
			 * based on env and the given tables print the column metadata to console
			 */
			if(args == null || args.length == 0) {
				System.err.println("Sample usage: D21@TDR5D21 OR D21");
				return;
			}
			
			
			String[] split = args[0].split("@");
			String env = split[0];
			// Without "@", schema stays null, so getColumns searches every schema.
			String schema = split.length > 1? split[1] : null;
			// valueOf throws IllegalArgumentException outside the try when a name matches no
			// constant.
			JDBCExtract db = new JDBCExtract(DBEnv.valueOf(env));
			Connection conn = null;
			try {
				conn = db.connect();
			
				
				// With only the environment argument, the loop is skipped and only connect and
				// disconnect run.
				for(int i =1; i<args.length; i++) {
					
				
					System.out.println("Extracting:"+args[i]);
					
					long start = System.currentTimeMillis();
					Map<String, Object> result = db.extractColumnMetaData(conn, schema, args[i]);
					
					long stop = System.currentTimeMillis();
					System.out.println("Extracted:"+result.size()+" ..." + result.keySet() + "\n ms:" + (stop-start));
			
				}
				
			}catch (Exception e) {
				e.printStackTrace();
			}finally {
				if(conn != null)
					db.disconnect(conn);
			}
		}
	}
