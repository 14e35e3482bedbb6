/*
 * Exercises the transaction database and the Lucene-backed index layer from JUnit. setUp builds a
 * MyBatis session factory over a pooled DB2 data source and an IndexSessionFactory from the
 * LuceneConfiguration bean. It also reads recent rows into dataSet and streams transactions
 * through a batching callback, so every test starts after that database work. The index-creation
 * tests write dataSet into the TABLE_NAME index. The read tests open sessions on that index to
 * print counts, statistics and field extremes, and each closes its session before returning.
 */
package com.ralnoro.finance.fraud.txserver.test;

import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.components.callbacks.BatchResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexDAO;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSession;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionCallback;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.SimpleIndexSession;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;
import com.ralnoro.finance.fraud.analysis.sql.DbField;
import com.ralnoro.finance.fraud.analysis.sql.TxDAO;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import io.netty.handler.codec.http.QueryStringEncoder;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import net.openhft.chronicle.map.ChronicleMap;
import net.openhft.chronicle.map.ChronicleMapBuilder;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.util.UriUtils;

public class TAServerTest {

    private ApplicationInitializer ai;

    private IndexSessionFactory factory;
    private SqlSessionFactory sqlSessionFactory;
    /**
     * Filled only by testQueryTxDb, which setUp calls, so each test instance sees the rows read
     * during its own setup; getDataSetArray and getUnknowns both read from it.
     */
    private Collection<IndexableMap> dataSet = new ArrayList<IndexableMap>();
    private static final String TABLE_NAME = "FCM_CSCA";
    /**
     * Used both as the JDBC fetch-size hint in testQueryTxDb and as the batch size handed to
     * BatchResultCallback when streaming into the facet index.
     */
    private static final int BATCH_SIZE = 10000;
    private TxDAO dao;
    /**
     * Passed as the schema argument to every index resource lookup, so resources are resolved by
     * TABLE_NAME alone.
     */
    private final static String SCHEMA_NAME=null;
    private static final String INDEX_NAME = TABLE_NAME;

    @Before
    public void setUp() throws Exception {
        // The application context must be initialised first, because the Lucene configuration, the
        // TxDAO and the type model are all fetched from it below.
        this.ai = ApplicationInitializer.instance().init();
        
        new PooledDataSource("org.postgresql.Driver",
        "jdbc:postgresql://pg-dev.example:5432/guidedrules", "pg_user", "<DB_PASSWORD>");

        
        DataSource TDR5D20 = new PooledDataSource(
                "com.ibm.db2.jcc.DB2Driver", "jdbc:db2://db2-dev.example:60011/TDR5:currentSchema=TDR5D20;", "db2_user",
                "<DB2_PASSWORD>");
        
        // JdbcTransactionFactory lets MyBatis manage commit and rollback on the connection it
        // takes from the pooled data source.
        TransactionFactory transactionFactory = new JdbcTransactionFactory();
        Environment environment = new Environment("bts", transactionFactory,
                TDR5D20);
        Configuration configuration = new Configuration(environment);
        
        
        sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);

        // build index session factory
        LuceneConfiguration idxcfg = ai.getBean(LuceneConfiguration.class);
        // init runs before any field types are registered or the factory is built, so both act on
        // a configured index type.
        idxcfg.init();
        
        // The two registrations differ only in the fourth flag: cmx_tran_id gets true while the
        // "*" wildcard entry gets false, with the other arguments equal.
        idxcfg.getIndexType().registerFieldType(new SchemaField("cmx_tran_id", 12, String.class, true, true));
        idxcfg.getIndexType().registerFieldType(new SchemaField("*", 12, String.class, false, true));
        
        // Every IndexSession and SimpleIndexSession opened by the tests comes from this factory,
        // so they share the field types registered above.
        factory = new IndexSessionFactory(idxcfg);
        System.out.println("index.location:" + idxcfg.getIndexLocation());
        System.out.println("index.ram.size:" + idxcfg.getRamSizeMB());
        System.out.println("analyzer:" + idxcfg.getAnalyzer());
        
        // decode encode test
        testURI();
        
        Application application = ai.getApplication();
        this.dao = application.getTxDAO();
        
        
        // The type model must be initialised before its field and transaction type lookups are
        // read, which feed only the console output that follows.
        application.getTypeModel().init();
        FieldType fieldType_pos = application.getTypeModel().getFieldTypeModel().get("ucm_pos");
        System.out.println(fieldType_pos);
        
       
        Collection<TransactionType> all_txn_types = application.getTypeModel().getTransactionTypeModel().getAll();
        System.out.println("Start Detecting transaction type tables");
        for (TransactionType transactionType : all_txn_types) {
            System.out.println(transactionType.getDbTableName());
        }
        System.out.println("Done Detecting transaction type tables");
        
        // Anonymous callback that only logs sizes, used to watch the streaming read without
        // writing to any index.
        ResultCallback<IndexableMap> childCB = new ResultCallback<IndexableMap>() {
            @Override
            public void callback(List<IndexableMap> data) {
                System.out.println("calledback - "+data.size());
            }

            @Override
            public void flush() {
                System.out.println("flushed");
            }

            // Wraps a single map in a one-element fixed-size list so that single and list
            // deliveries both go through the list overload and print the same way.
            @Override
            public void callback(IndexableMap data) {
                this.callback(Arrays.asList(data));
            }

        
        };
        // The childCB receives whatever BatchResultCallback forwards to it, with 100 passed as its
        // size argument.
        BatchResultCallback cb = new BatchResultCallback(100, childCB);
        
        testQueryTxDb();
        // Runs after testQueryTxDb has filled dataSet, streaming TABLE_NAME into cb with an empty
        // field set and an empty map.
        dao.getTransactions(cb, TABLE_NAME, 100000, 100, Collections.emptySet(), Collections.emptyMap());
        

    }

    @After
    public void tearDown() throws Exception {
    }

    private IndexableMap[] getDataSetArray() {
        return dataSet.toArray(new IndexableMap[0]);
    }

    @Test
    public final void testIndexStats() throws Exception {
        IndexSession sess = factory.openDefaultSession(); 
        // The finally block closes the session even when the resource lookup or metadata load
        // throws.
        try {
        IndexResource<IndexableMap, Serializable> ir = sess.getReadOnlyIndexResource(SCHEMA_NAME, TABLE_NAME, IndexableMap.class);
        IndexDAO<IndexableMap, Serializable>  idao = ir.getIndexDAO();        
        // initMetadata is called with null, and the returned LuceneIndex supplies the disk size,
        // document count and field count printed below.
        LuceneIndex stats = idao.initMetadata(null);
        System.out.println(stats.getDiskSize());
        System.out.println(stats.getNumDocuments());
        System.out.println(stats.getNumFields());
        
        } finally {
            sess.close();
        }
    }

    @Test
    public final void testGetCSCATransationsInBatch() throws Exception {
        IndexSession sess = factory.openDefaultSession(); 
        IndexResource<IndexableMap, Serializable>  fir = sess.getReadWriteFacetIndexResource(SCHEMA_NAME, TABLE_NAME, IndexableMap.class);
        IndexDAO<IndexableMap, Serializable>  findexDAO = fir.getIndexDAO();
        // IndexSessionCallback wraps the read-write facet DAO, so rows reaching it from the
        // batching callback are written into the faceted index.
        IndexSessionCallback childCB = new IndexSessionCallback(findexDAO);
        BatchResultCallback cb = new BatchResultCallback(BATCH_SIZE, childCB);
        // Unlike setUp, passes null instead of an empty set for the fourth argument, and uses
        // 1000000 and 100 for the numeric arguments.
        dao.getTransactions(cb, TABLE_NAME, 1000000, 100, null, Collections.emptyMap());
        sess.close();
    }

    @Test
    public final void testFieldMetaData() throws Exception {
        System.out.println(dao.getGeneralMetaData());

        Map<String,DbField> fieldMetaData = dao.getFieldMetaData(TABLE_NAME);
        System.out.println(fieldMetaData);
        
    }

    /**
     * Reads up to 5000 rows of TABLE_NAME into dataSet as IndexableMaps keyed by column name, then
     * reports the columns that never held a value.
     */
    @Test
    public final void testQueryTxDb() throws Exception {
        
        // Orders by rowid descending, so the limit keeps the 5000 rows with the highest rowid
        // values.
        String sql = "select * from " + TABLE_NAME + "  order by rowid desc limit 5000";
        SqlSession sess = null;
        Set<String>  unknowns =  new LinkedHashSet<>();
        try {
            sess = sqlSessionFactory.openSession();
            // Nested try-with-resources closes the ResultSet, Statement and Connection in that
            // order; the SqlSession is closed separately in the finally block.
            try (Connection conn = sess.getConnection()) {
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        rs.setFetchSize(BATCH_SIZE);
                        ResultSetMetaData rsmd = rs.getMetaData();
                        int columnCount = rsmd.getColumnCount();
                        String columnName;
                        Object val;
                        // One new map per row, so rows never share state even though columnName
                        // and val are reused across iterations.
                        while (rs.next()) {
                            IndexableMap map = new IndexableMap();
                            for (int i = 0; i < columnCount; i++) {
                                // JDBC columns are 1-based, hence i + 1 against the 0-based loop
                                // counter.
                                columnName = rsmd.getColumnName(i + 1);
                                unknowns.add(columnName);
                                rsmd.getColumnTypeName(i + 1);
                                val = rs.getObject(i + 1);
                                // Null columns are left out of the map, which is what lets
                                // getUnknowns detect columns that were null in every row.
                                if (val != null) {
                                    map.put(columnName, val);
                                }
                            }
                            dataSet.add(map);

                        }

                    }
                }
            }
        } finally {
            // getUnknowns and the row count run even when the query fails, printing whatever was
            // read before the failure.
            if (sess != null)
                sess.close();
            getUnknowns(unknowns);          
            System.out.println("Read rows:" + dataSet.size());
        }
       
    }

    /**
     * Removes every column name that appears as a key in any row of dataSet, then prints what
     * remains. Because null values are never stored, a column null in all 5000 rows stays in the
     * set and is counted in "UNK Set".
     */
    private Set<String> getUnknowns(Set<String> unknowns) {
        for (IndexableMap map:dataSet) {
            unknowns.removeAll(map.keySet());
        }
        for (String key:unknowns) {
            System.out.println (key);
        }
        System.out.println("UNK Set:"+unknowns.size());
        return unknowns;
    }

    @Test
    public final void testCreateIndexableFieldMapIndex() throws Exception {
        IndexSession sess = factory.openDefaultSession(); 
        IndexResource<IndexableMap,Serializable> ir = sess.getReadWriteIndexResource(SCHEMA_NAME, TABLE_NAME, IndexableMap.class);
        IndexDAO<IndexableMap,Serializable>  idao = ir.getIndexDAO();        
        // Writes the whole dataSet in one create call; it holds the rows read by testQueryTxDb
        // during setUp.
        idao.create(getDataSetArray());
        sess.close();
    }
    
    /**
     * Same as the plain create test but through the read-write facet resource, so the rows go into
     * the faceted index.
     */
    @Test
    public final void testCreateIndexableFieldMapIndexWithFacets() throws Exception {
        IndexSession sess = factory.openDefaultSession();
        IndexResource<IndexableMap,Serializable>  fir = sess.getReadWriteFacetIndexResource(SCHEMA_NAME, TABLE_NAME, IndexableMap.class);
        IndexDAO<IndexableMap,Serializable> findexDAO = fir.getIndexDAO();
        findexDAO.create(getDataSetArray());
        sess.close();
       
    }
    
      
    @Test
    public final void testDocumentCountBySearchwithSimpleSession() throws Exception {
        // The simple read session is opened directly for TABLE_NAME with String as both type
        // parameters, and count and find both use the "*" query.
        SimpleIndexSession<String,String> simpleSession = factory.openSimpleReadSession(SCHEMA_NAME, TABLE_NAME,String.class);
        long count = simpleSession.count("*");
        Collection<String> find = simpleSession.find("*");
        System.out.println(find +" count"+count);
        simpleSession.close();  
    }


    
    @Test
    public final void testDocumentCountBySearchWithDefaultSession() throws Exception {
        IndexSession sess = factory.openDefaultSession();
        IndexResource<IndexableMap,Serializable> ir = sess.getReadOnlyIndexResource(SCHEMA_NAME, TABLE_NAME, IndexableMap.class);
        IndexDAO<IndexableMap,Serializable> idao = ir.getIndexDAO();
        // Counts documents matching "*" through the default session's read-only DAO, for
        // comparison with the simple-session count.
        long readAllCount = idao.count("*");
        System.out.println(readAllCount);
        sess.close();

    }
    
    /**
     * Takes the document count from the facet DAO of a read-only facet resource rather than from a
     * query.
     */
    @Test
    public final void testDocumentCountByFacets() throws IndexException {
        IndexSession sess = factory.openDefaultSession();
        FacetReadableIndexResource<IndexableMap,Serializable> fro = sess.getReadOnlyFacetIndexResource(SCHEMA_NAME, TABLE_NAME, IndexableMap.class);
        FacetIndexDAO fDAO = fro.getFacetDAO();
        int documentCount = fDAO.getDocumentCount();
        System.out.println("doc.count:"+documentCount);
        sess.close();
        
    }
    
    @Test
    public final void testMax() throws IndexException {
        IndexSession sess = factory.openDefaultSession();
        FacetReadableIndexResource<IndexableMap,Serializable> fro = sess.getReadOnlyFacetIndexResource(SCHEMA_NAME, TABLE_NAME, IndexableMap.class);
        FacetIndexDAO fDAO = fro.getFacetDAO();
        // Requests the largest rowid value as a Long from the facet DAO.
        Long max = fDAO.max("rowid",Long.class);
        System.out.println("max.count:"+max);
        sess.close();
    }
    
    @Test
    public final void testMin() throws IndexException {
        IndexSession sess = factory.openDefaultSession();
        FacetReadableIndexResource<IndexableMap,Serializable> fro = sess.getReadOnlyFacetIndexResource(SCHEMA_NAME, TABLE_NAME, IndexableMap.class);
        FacetIndexDAO fDAO = fro.getFacetDAO();
        // Requests the smallest tca_cash_back_amt value as a Double from the facet DAO.
        Double min = fDAO.min("tca_cash_back_amt",Double.class);
        System.out.println("min.count:"+min);
        sess.close();
    }
    
    /**
     * Builds an off-heap ChronicleMap sized for 1000000 entries and fills keys 0 to 999999 with
     * their decimal strings, so the lookup of 10000 prints "10000".
     */
    public final void testChronicalMap() throws IOException {
        ChronicleMap<Integer, String> map = ChronicleMapBuilder.of(Integer.class, String.class)
                .entries(1000000L)
                .create();
        for(int i=0;i<1000000;i++) {
            map.put(i, String.valueOf(i));
        }
        String str = map.get(10000);
        System.out.println(str);
    }
    
    @Test
    public final void testURI() throws Exception {
        // In the Java literal each \\ is one backslash, so the query text carries
        // backslash-escaped braces around the range.
        String value = "http://localhost:9090/search?q=TCA_CASH_BACK_AMT:\\{1 TO 2\\}&name=13&fields=TCA_CASH_BACK_AMT";
        String charSet = Charset.defaultCharset().name();
        // Encodes with the platform default charset, so the percent-escapes for non-ASCII
        // characters depend on the JVM's settings.
        String encodeQuery = UriUtils.encodeQuery("TCA_CASH_BACK_AMT{1 TO 2}", Charset.defaultCharset().name());
        System.out.println ("1."+encodeQuery);
        String encodeUri = UriUtils.encodeQuery(value, Charset.defaultCharset().name());
        System.out.println ("2."+encodeUri);
        // URI.create throws IllegalArgumentException if encodeQuery left any character illegal in
        // a URI, so reaching the next line shows the encoded string parses.
        URI create = URI.create(encodeUri);
        String decode = UriUtils.decode(encodeUri, charSet);
        System.out.println("decoded:"+decode);
        System.out.println(create);
        // Prints Netty's QueryStringEncoder rendering of the raw string next to the Spring-encoded
        // forms for comparison.
        QueryStringEncoder enc = new QueryStringEncoder(value);
        System.out.println("QSE:"+enc.toString());
        System.out.flush();
        
    }
    
    /**
     * Percent-encodes each character above 127 or listed in isUnsafe, and passes every other
     * character through unchanged.
     */
    public static class URLParamEncoder {

        /**
         * Walks the input one UTF-16 char at a time and appends either the char itself or its
         * percent-escapes, so the output is at least as long as the input.
         */
        public static String encode(final String input) {
            final StringBuilder resultStr = new StringBuilder();
            for (final char ch : input.toCharArray()) {
                if (isUnsafe(ch)) {
                    // Chars above 255 are written as their UTF-8 bytes, each as %XX; for example
                    // '€' (U+20AC) becomes %E2%82%AC.
                    if (ch > 255) {
                        for (final byte b : String.valueOf(ch).getBytes(StandardCharsets.UTF_8)) {
                            // Masking with 0xFF turns the signed byte into 0 to 255 before
                            // splitting it into high and low nibbles.
                            resultStr.append('%').append(toHex((b & 0xFF) / 16)).append(toHex(b & 0x0F));
                        }
                        continue;
                    }
                    // Chars from 128 to 255 and the listed ASCII chars get one escape from their
                    // own code; 'é' (233) gives 233/16 = 14 and 233%16 = 9, written as %E9.
                    resultStr.append('%');
                    resultStr.append(toHex(ch / 16));
                    resultStr.append(toHex(ch % 16));
                } else {
                    resultStr.append(ch);
                }
            }
            return resultStr.toString();
        }

        /**
         * Maps a nibble from 0 to 15 to an upper-case hex digit: 9 gives '9', 14 gives 'A' + 4 =
         * 'E'.
         */
        private static char toHex(final int ch) {
            return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
        }

        /**
         * Any char above 127 counts as unsafe, and so does any ASCII char found in the literal
         * list, such as space, which encodes to %20.
         */
        private static boolean isUnsafe(final char ch) {
            if (ch > 127 || ch < 0) {
                return true;
            }
            return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
        }

    }
}
