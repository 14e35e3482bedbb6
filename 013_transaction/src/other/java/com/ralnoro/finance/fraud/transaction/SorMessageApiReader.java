package com.ralnoro.finance.fraud.transaction;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

/**
 * Read the message API metadata from the segment of record metadata tables.
 */
public class SorMessageApiReader extends MessageApiReader {
  /**
   * Passed with jdbcUrl to DriverManager in connect(). The protected constructors leave this,
   * jdbcUrl and schema null.
   */
  private final Properties properties;
  private final String jdbcUrl;
  private final String schema;

  /** true to extract only this release's changes to the api */
  private final boolean addendum;

 /** true to generate messages for API docs, false generate messages for sdk.
   * The sdk uses expanded messages.
   */
  private boolean apiMode = false;

  /**
   * apiMode stays false here, so fixup copies ## template fields and expands segments.
   */
  public SorMessageApiReader(final String jdbcUrl, final String schema, final Properties properties,
      final boolean addendumMode) {
    this.jdbcUrl = jdbcUrl;
    this.properties = properties;
    this.schema = schema;
    this.addendum = addendumMode;
  }
  
  /**
   * Addendum mode with no connection settings.
   */
  protected SorMessageApiReader() {
    this(null, null, null, true);
  }

  /**
   * Creates a reader without connection settings.
   * 
   * @param isAddendum true if the message api reader is processing the API addendum
   * @param isApiMode true if the message api reader is processing the API messages
   */
  protected SorMessageApiReader(final boolean isAddendum, final boolean isApiMode) {
    // this(...) must be the first statement, and the four-argument constructor takes no apiMode,
    // so apiMode is set afterwards.
    this(null, null, null, isAddendum);
    this.apiMode = isApiMode;
  }
  
  /**
   * Returns segments keyed by SEGMENT_ID, each holding its version as id, plus label, tenant name,
   * build id, alias prefix and per-consumer usage. Each name is also registered with SegmentType.
   * A repeated ID overwrites the earlier entry.
   */
  HashMap<Integer, Segment> selectSegments(final Connection cnxn) throws SQLException {
 
    // Read the segment table metadata.
    // The segment table metadata is required to form a complete
    // segment message. 
    //
    final StringBuilder sb = new StringBuilder();
    
    sb.append("select ");
    sb.append(  "SEGMENT_ID as ID, ");
    sb.append(  "SEGMENT_ACRONYM as NAME, ");
    sb.append(  "SEGMENT_ID_VERSION as VERSION, ");
    sb.append(  "SEGMENT_DESC as LABEL, ");
    sb.append(  "MULTI_ORG_NAME as TENANT_MULTI_ORG, ");
    sb.append(  "BUILD_ID, ");
    
    sb.append(  "SEGMENT_PREFIX_CHAR as FIELD_ALIAS_PREFIX, ");

    // Consumer usage types
    sb.append(  "SEGMENT_CONSORT_IO_TYPE as CONSORT, ");
    sb.append(  "SEGMENT_OSE_IO_TYPE as RULES, ");
    sb.append(  "SEGMENT_TDR_IO_TYPE as TDR, ");
    sb.append(  "SEGMENT_USC_IO_TYPE as ODE, ");
    
    sb.append(  "segment_sort_order as SEGMENT_ORDER ");
    sb.append("from FCM_SEGMENT_DEFINITION s ");
    sb.append("left join FCM_MULTI_ORG m ");
    sb.append("on s.TENANT_MULTI_ORG_ID=m.MULTI_ORG_ID ");
    sb.append("where s.LOGICAL_DEL_IND='0' ");
    if (addendum) {
      sb.append("and (s.SEGMENT_ACRONYM like 'V__' ");
      sb.append(   "or s.SEGMENT_ACRONYM like 'I__' ");
      sb.append(   "or s.SEGMENT_ACRONYM like 'O__') ");
    }
    else {
      // Full mode reads only segments with no tenant. The ORDER BY is not kept, because the rows
      // go into a HashMap.
      sb.append("and s.TENANT_MULTI_ORG_ID is null ");
      sb.append("order by s.segment_sort_order ");
    }
    
    final String sql = sb.toString();
    
    if (logger.isDebugEnabled()) {
      logger.debug(sql);
    }
    
    final HashMap<Integer, Segment> segments = new HashMap<>();

    try (PreparedStatement stmt = cnxn.prepareStatement(sql);
         ResultSet rs = stmt.executeQuery()) {
      while (rs.next()) {
        final String segmentName = getString(rs, "NAME");
        final Segment seg = new Segment(segmentName);

        segments.put(rs.getInt("ID"), seg);
        seg.id = getString(rs, "VERSION");
        seg.label = getString(rs, "LABEL");
        
        seg.tenant = getString(rs, "TENANT_MULTI_ORG");
        seg.buildId = rs.getInt("BUILD_ID");
        
        // Read without getString so a NULL prefix stays null, which makes deriveFieldAliases skip
        // the segment. A blank would instead yield the prefix "__".
        seg.fieldAliasPrefix = rs.getString("FIELD_ALIAS_PREFIX");

        // Unpack the consumer usage
        seg.setUsage(Consumer.Consortium, usage(rs, "CONSORT"));
        seg.setUsage(Consumer.OSE,        usage(rs, "RULES"));
        seg.setUsage(Consumer.TDR,        usage(rs, "TDR"));
        seg.setUsage(Consumer.ODE,        usage(rs, "ODE"));
        
        SegmentType.addDynamicSegment(segmentName);
      }
    }
    
    return segments;
  }

  /**
   * Maps a NULL or blank column to null, otherwise to the enum constant named by the trimmed text.
   * For example, " u " gives ConsumerType.u, and an unknown name makes valueOf throw
   * IllegalArgumentException.
   */
  private static ConsumerType usage(ResultSet rs, String col) throws SQLException {
    String s = rs.getString(col);
    if (s == null) {
      return null;
    }
    s = s.trim();
    return s.isEmpty() ? null : ConsumerType.valueOf(s);
  }
  
  /**
   * Get multiorg tenant membership list.
   * 
   * @param cnxn a jdbc connection
   * @return key=tenant multi org, value=array of member multi org names
   * @throws SQLException on data access error
   */
  private HashMap<String, String[]> getTenantMembers(final Connection cnxn) throws SQLException {
    // Self-join of fcm_multi_org: a is the member, b the multi-org named by its
    // tenant_multi_org_id. Deleted rows on either side are excluded.
    final StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append(  "a.multi_org_name AS name, ");
    sb.append(  "b.multi_org_name AS tenant ");
    sb.append("FROM fcm_multi_org a ");
    sb.append("JOIN fcm_multi_org b ");
    sb.append("ON a.tenant_multi_org_id = b.multi_org_id ");
    sb.append("WHERE a.logical_del_ind='0' ");
    sb.append("AND   b.logical_del_ind='0'");
    
    final String sql = sb.toString();
    
    if (logger.isDebugEnabled()) {
      logger.debug(sql);
    }
    
    final HashMap<String, List<String>> map = new HashMap<>();

    try (PreparedStatement stmt = cnxn.prepareStatement(sql);
         ResultSet rs = stmt.executeQuery()) {
      while (rs.next()) {
        final String nm = getString(rs, "name");
        final String tenant = getString(rs, "tenant");
        
        // Groups member names by tenant, in row order.
        List<String> mbrs = map.get(tenant);
        if (mbrs == null) {
          mbrs = new ArrayList<>();
          map.put(tenant, mbrs);
        }
        mbrs.add(nm);
      }
    }
    
    // Convert each tenant's member list to an array.
    final HashMap<String, String[]> tenantMembers = new HashMap<>(map.size());
    
    for (Map.Entry<String, List<String>> entry : map.entrySet()) {
      // For example, rows (A,T) and (B,T) give T -> [A, B]. Tenants with no members get no key at
      // all.
      tenantMembers.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
    }

    return tenantMembers;
  }
  
  /**
   * Attaches each active field row to its segment from segsById and raises the segment's buildId.
   * Rows whose segment is not in the map are logged and skipped.
   */
  void selectFields(final HashMap<Integer, Segment> segsById, final Connection cnxn) 
      throws SQLException {
    
    final StringBuilder sb = new StringBuilder();
    
    sb.append("SELECT ");
    sb.append(  "begin_build_id AS build_id, ");
    sb.append(  "end_build_id AS end_build_id, ");
    sb.append(  "ex_sas_value AS example_val, ");
    sb.append(  "field_businessname AS label, ");
    sb.append(  "field_desc, ");
    sb.append(  "field_initial_value AS initial_val, ");
    sb.append(  "field_name AS name, ");
    sb.append(  "field_starting_pos AS offset, ");
    sb.append(  "masking_type, ");
    sb.append(  "sas_ags_bin_informat_ind AS bin, ");
    sb.append(  "sas_format AS format, ");
    sb.append(  "f.segment_id, ");
    sb.append(  "field_rule_accessible_ind, ");
    sb.append(  "variable_type ");
    sb.append("FROM fcm_field_definition f, fcm_segment_definition s ");
    sb.append("WHERE s.segment_id = f.segment_id ");
    sb.append("AND s.logical_del_ind='0' ");
    sb.append("AND f.logical_del_ind='0' ");
    // Zero-length fields are never read.
    sb.append("AND field_length <> 0 ");
    if (addendum) {
      // Addendum mode keeps fields that have begun but not ended, plus every field of the three ##
      // template segments regardless of build.
      sb.append( "AND ((f.begin_build_id IS NOT NULL ");
      sb.append(     "AND f.end_build_id IS NULL) ");
      sb.append( "OR s.SEGMENT_ACRONYM='I##' ");
      sb.append( "OR s.SEGMENT_ACRONYM='O##' ");
      sb.append( "OR s.SEGMENT_ACRONYM='V##') ");
    }
    else {
      sb.append("AND s.TENANT_MULTI_ORG_ID IS NULL ");
    }
    // Fields are appended in starting-position order. Later steps rely on this: the first field is
    // treated as the segment-id field, and the last field marks the end of the payload.
    sb.append("ORDER BY field_starting_pos ");
    
    final String sql = sb.toString();
    
    if (logger.isDebugEnabled()) {
      logger.debug(sql);
    }
    
    try (PreparedStatement stmt = cnxn.prepareStatement(sql);
         ResultSet rs = stmt.executeQuery()) {
      while (rs.next()) {
        int segId = rs.getInt("SEGMENT_ID");
        Segment seg = segsById.get(segId);
        if (seg == null) {
          logger.error("segId="+segId+" not found "+rs.getString("name"));
          continue;
        }

        // getInt returns 0 for SQL NULL, so wasNull tells an open field apart from one that ended
        // in build 0.
        int endBuildId = rs.getInt("end_build_id");
        if (rs.wasNull()) {
          final Field f = readField(rs);
          f.seg = seg;
          seg.fields.add(f);
          // The segment build is the maximum over its open fields' begin builds and its ended
          // fields' end builds. For example, a segment at build 5 with an open field begun at 7
          // and an ended field ended at 9 ends at 9.
          seg.buildId = Math.max(seg.buildId, f.buildId);
        }
        else {
          seg.buildId = Math.max(seg.buildId, endBuildId);
        }
      }
    }
  }
  
  /**
   * Copies each ## template's fields to the numbered segments that directly follow it after
   * sorting. It returns the other segments that have fields, so templates and empty segments drop
   * out.
   */
  private static ArrayList<Segment> fixupPoundPoundSegments(
      final List<Segment> segs, final boolean isAddendum) {
    Collections.sort(segs, Segment.byNameAndTenant);
    final ArrayList<Segment> result = new ArrayList<>(segs.size());
    // In full mode only I## acts as a template. V## and O## are kept as ordinary segments if they
    // have fields.
    final String matchString = isAddendum ? "[IOV]##" : "[I]##";
    int count = segs.size();
    for (int i=0; i<count; ++i) {
      Segment seg = segs.get(i);
      if (seg.name.matches(matchString)) {
        
        // Copy the ## segment's fields to the following numbered segments.
        for (int j=i+1; j<count; ++j) {
          Segment ssSeg = segs.get(j);
          final String n = ssSeg.name;
          // For template I## the pattern is I\d{2}, so I01 matches. The first name that does not
          // match ends the copying.
          if (!n.matches(seg.name.substring(0, 1)+"\\d{2}")) {
            break;
          }
          
          // r is the two-digit suffix, for example "01" from I01, handed with the target segment
          // to Field.replace.
          final String r = n.substring(1);
          final ArrayList<Field> copies = new ArrayList<>(seg.fields.size());
          for (Field f : seg.fields) {
            copies.add(f.replace(ssSeg, r));
          }
          
          // Inserted at index 0 so the template fields come before the segment's own fields.
          ssSeg.fields.addAll(0, copies);
        }
      }
      else if (!seg.fields.isEmpty()) {
        result.add(seg);
      }
    }
    return result;
  }
  
  /*
   * Fills a missing initial value of the segment id field
   * (the first field in the segment) with the segment id.
   */
  private static void fixupSegmentIdFieldInitialValue(final List<Segment> segs) {
    // Skips segments with no fields. The asserts only run when assertions are enabled; otherwise
    // an empty seg.id is copied as is.
    for (Segment seg : segs) {
      if (seg.fields == null || seg.fields.size() == 0) {
        continue;
      }
      
      final Field f = seg.fields.get(0);
      assert f.name.endsWith("_seg_id_version");
      if (f.initialValue == null || f.initialValue.isEmpty()) {
        assert seg.id != null && !seg.id.isEmpty();
        f.initialValue = seg.id;
      }
      else {
        assert f.initialValue.equals(seg.id) : f;
      }
    }
  }
  
  
  /*
   * Fills a missing initial value of the smh_msg_version field
   * with the configured api version.
   */
  private static void fixupSmhMsgVersionFieldInitialValue(final List<Segment> segs) {
    // matches requires the whole name and field name to equal the literal. The filled value comes
    // from the transaction.apiVersion system property or its default, not from the database
    // version read in read().
    for (Segment seg : segs) {
      if (!seg.name.matches("SMH")) {
        continue;
      }
      
      for (Field f : seg.fields) {
        if (!f.name.matches("smh_msg_version")) {
          continue;
        }
        if (f.initialValue == null || f.initialValue.isEmpty()) {
          f.initialValue = SystemProperty.API_VERSION.value;
        }
      }
    }
  }
  
  /**
   * Targets segments such as I05 or Z12. The length check accepts only three-character prefixes:
   * "i05_build_num" has 3 + 10 = 13 characters. Only the first such field is set, to seg.buildId.
   */
  private static void fixupBuildIdFieldInitialValue(final List<Segment> segs) {
    for (Segment seg : segs) {
      if (!seg.name.matches("[IOVZ]\\d\\d")) {
        continue;
      }
      
      Field build_num = null;
      for (Field f : seg.fields) {
        if (f.name.length() != 13 || !f.name.endsWith("_build_num")) {
          continue;
        }
        build_num = f;
        break;
      }
      
      if (build_num != null) {
        // The build num is the max build id of the segment's fields.
        build_num.initialValue = Integer.toString(seg.buildId);
      }
    }
  }
  
  /**
   * Sets the first *_variable_data_length field of each I, O, V or Z numbered segment to the byte
   * span of its payload fields.
   */
  private static void fixupVariableDataLengthFieldInitialValue(final List<Segment> segs) {
    for (Segment seg : segs) {
      if (!seg.name.matches("[IOVZ]\\d\\d")) {
        continue;
      }
      
      Field variable_data_length = null;
      for (Field f : seg.fields) {
        if (!f.name.endsWith("_variable_data_length")) {
          continue;
        }
        variable_data_length = f;
        break;
      }
      
      // Set the variable data length to the length of the payload.
      if (variable_data_length != null) {
        
        // Find the first payload (content) field.
        for (int i=0; i < seg.fields.size(); ++i) {
          if (!com.ralnoro.finance.fraud.transaction.field.Field.payloadFieldNamePattern
              .matcher(seg.fields.get(i).name).matches()) {
            continue;
          }
          
          // The payload length spans from the end of the last
          // pre-payload field to the end of the last field.
          final Field lastInvariant = seg.fields.get(i - 1); // pre-payload field
          final Field last = seg.fields.get(seg.fields.size() - 1);
          // For example, a pre-payload field at offset 109 with length 8 ends at 117, and a last
          // field at 177 with length 40 ends at 217, giving len = 100.
          int len = (last.offset + last.length()) -
                    (lastInvariant.offset + lastInvariant.length()); 
          variable_data_length.initialValue = Integer.toString(len);
          break;
        }
      }
    }
  }
  
  /**
   * Overridable, so subclasses can supply the connection.
   */
  protected Connection connect() throws SQLException {
    Connection conn = DriverManager.getConnection(jdbcUrl, properties);
    return conn;
  }

  protected void close(final Connection cnxn) throws SQLException {
    cnxn.close();
  }

  /**
   * True once two different non-blank tenant names appear. Blank tenants are ignored, so [null,
   * "A", "A"] gives false and ["A", "B"] gives true.
   */
  private static boolean isMultiTenant(final Collection<Segment> segments) {
    String first = "";
    for (Segment seg : segments) {
      if (seg.tenant == null || seg.tenant.isEmpty()) {
        continue;
      }
      
      if (!first.equals(seg.tenant) && first != "") {
        return true;
      }
      
      first = seg.tenant;
    }
    
    return false;
  }
  
  @Override
  public Api read() throws SQLException, NamingException {
    
    // The queries run in this order on one connection. The segment map must exist before
    // selectFields can attach fields to it.
    final Connection cnxn = connect();    
    HashMap<Integer, Segment> segsById;
    String v;
    boolean multiTenant;
    
    try {
      segsById = selectSegments(cnxn);
      selectFields(segsById, cnxn);
      v = selectApiVersionProperty(cnxn);
      multiTenant = isMultiTenant(segsById.values());
      
      // Tenant handling only happens when at least two tenants exist. Otherwise multiOrgs stays
      // unset and no segment is dropped.
      if (multiTenant) {
        final HashMap<String, String[]> tenantMbrs = getTenantMembers(cnxn);
        final Iterator<Map.Entry<Integer, Segment>> entryIter = segsById.entrySet().iterator();
        while (entryIter.hasNext()) {
          final Map.Entry<Integer, Segment> entry = entryIter.next(); 
          final Segment seg = entry.getValue();
          if (seg.tenant != null) {
            // Stays null if the tenant has no member rows.
            seg.multiOrgs = tenantMbrs.get(seg.tenant);
            
            // Drop tenant segments without a build, except the ## segments.
            if (seg.buildId <= 0 && 
                !seg.name.equals("V##") &&
                !seg.name.equals("I##") &&
                !seg.name.equals("O##")) {
              // Removing through the iterator avoids ConcurrentModificationException while walking
              // the map.
              entryIter.remove();
            }
          }
        }
      }
    }
    finally {
      // Runs even when a query throws. Everything after this point works on in-memory data only.
      close(cnxn);
    }
    
    // The list copy of the map values has no defined order. The fixup steps sort or search as
    // needed.
    api = new Api(v, dateTime, new ArrayList<>(segsById.values()), multiTenant);
    fixup(api);
    return api;
  }
  
  /**
   * The order matters. Missing Z, V and L segments are added first, so ## copying sees them.
   * Build-number and variable-length values are computed after copying, so numbered segments
   * include their template fields. The segment-id fill runs after expansion, so expanded segments
   * get it too.
   */
  private void fixup(final Api target) {
    if (!addendum) {
      fixupMissingZSegment(target.segments);
      fixupMissingVSegment(target.segments);
      fixupMissingLSegment(target.segments);
    }
    
    if (!apiMode) {
      target.segments = fixupPoundPoundSegments(target.segments, addendum);
    }
    
    fixupBuildIdFieldInitialValue(target.segments);
    fixupVariableDataLengthFieldInitialValue(target.segments);
    
    if (!apiMode) {
      target.segments = expand(target.segments);
    }
    
    fixupSegmentIdFieldInitialValue(target.segments);
    fixupSmhMsgVersionFieldInitialValue(target.segments);
    
    deriveFieldAliases(target.segments);
    
    // Per-field flags and types are derived last, once every segment's field list is final.
    for (final Segment seg : api.segments) {
      for (final Field f : seg.fields) {
        f.deriveLockedFlag();
        f.fixupBinaryFlag();
        f.fixupType();
      }
    }
  }
  
  /**
   * Moves a field label that starts with the segment's alias prefix
   * ("_" + prefix + "_") to the field alias and clears the label.
   * 
   * @param segs list of segments
   */
  private static void deriveFieldAliases(final List<Segment> segs) {
    // With prefix X, a label "_X_amount" becomes the alias and the label is cleared. Labels
    // without the prefix are left alone.
    for (final Segment seg : segs) {
      if (seg.fieldAliasPrefix == null) {
        continue;
      }
      
      final String prefix = "_"+seg.fieldAliasPrefix+"_";
      for (final Field f : seg.fields) {
        if (!f.label.startsWith(prefix)) {
          continue;
        }
      
        if (!f.label.matches("\\s")) {
          f.alias = f.label;
          f.label = "";
        }
      }
    }
  }
  
  /**
   * Appends to seg.fields, so calls must come in offset order. A format starting with "$" gives
   * Text, anything else Numeric: "$CHAR8." is Text and "Z8." is Numeric.
   */
  private static Field newField(final Segment seg, final String nm, final int offset, final String format) {
    final Field field = new Field();
    field.name = nm;
    field.offset = offset;
    field.format = format;
    field.type = format.startsWith("$") ? "Text" : "Numeric";
    field.seg = seg;
    seg.fields.add(field);
    return field;
  }
  
  /**
   * Does nothing if any numbered Z segment exists. Otherwise it reuses a Z## segment or creates
   * one, and adds the default fields only when it has none.
   */
  private static void fixupMissingZSegment(final List<Segment> segs) {
    Segment zseg = null;
    for (Segment seg : segs) {
      if (seg.name.matches("Z\\d\\d")) {
        return;
      }
      if (seg.name.matches("Z##")) {
        zseg = seg;
      }
    }
    
    if (zseg == null) {
      zseg = new Segment("Z##");
      zseg.id = "1101##01";
      zseg.setUsage(Consumer.ODE, ConsumerType.u);
      segs.add(zseg);
    }
    
    if (zseg.fields.isEmpty()) {
      // Each offset is the previous offset plus the previous width, for example 0 + 8 = 8 and 8 +
      // 100 = 108.
      newField(zseg, "z##_seg_id_version", 0, "$CHAR8.");
      newField(zseg, "z##_lookup_key", 8, "$CHAR100.");
      newField(zseg, "z##_persist_ind", 108, "$CHAR1.");
      newField(zseg, "z##_variable_data_length", 109, "Z8.");
      newField(zseg, "z##_content_length", 117, "Z8.");
      newField(zseg, "z##_content_id_version", 125, "$CHAR12.");
      newField(zseg, "z##_xref_01", 137, "$CHAR40.");
      newField(zseg, "z##_xref_02", 177, "$CHAR40.");
    }
  }
  
  private static void fixupMissingVSegment(final List<Segment> segs) {
    Segment vseg = null;
    for (Segment seg : segs) {
      if (seg.name.matches("V\\d\\d")) {
        return;
      }
      if (seg.name.equals("V##")) {
        vseg = seg;
      }
    }
    
    if (vseg == null) {
      vseg = new Segment("V##");
      vseg.id = "1007##00";
      vseg.setUsage(Consumer.ODE, ConsumerType.u);
      segs.add(vseg);
    }
    
    if (vseg.fields.isEmpty()) {
      newField(vseg, "v##_seg_id_version", 0, "$CHAR8.");
      newField(vseg, "v##_lookup_key", 8, "$CHAR100.");
      newField(vseg, "v##_persist_ind", 108, "$CHAR1.");
      newField(vseg, "v##_variable_data_length", 109, "Z8.");
      newField(vseg, "v##_build_num", 117, "Z8.");
    }
  }
  
  /**
   * A present L00 stops the method. A present L## is filled in place, but when neither exists the
   * new segment is named L00.
   */
  private static void fixupMissingLSegment(final List<Segment> segs) {
    Segment lseg = null;
    for (Segment seg : segs) {
      if (seg.name.matches("L00")) {
        return;
      }
      if (seg.name.equals("L##")) {
        lseg = seg;
      }
    }
    
    if (lseg == null) {
      lseg = new Segment("L00");
      lseg.id = "12010000";
      lseg.setUsage(Consumer.ODE, ConsumerType.r);
      segs.add(lseg);
    }
    
    if (lseg.fields.isEmpty()) {
      newField(lseg, "l00_seg_id_version", 0, "$CHAR8.");
      newField(lseg, "l00_lookup_key", 8, "$CHAR100.");
      newField(lseg, "l00_variable_data_length", 108, "Z8.");
      newField(lseg, "l00_content_id_version", 116, "$CHAR12.");
    }
  }
  
  /**
   * Reads the first row of the property. The regex takes six digits, in pairs optionally separated
   * by dots, and allows no other digits in the value. For example, "v06.01.00" gives "06.01.00",
   * while "06.01.00-2" throws RuntimeException.
   */
  private static String selectApiVersionProperty(final Connection cnxn) throws SQLException {
    final String sql = "select PROPERTY_VALUE from FCM_PROPERTY where property_name='msg_api_version'";
    try (Statement stmt = cnxn.createStatement();
        ResultSet rs = stmt.executeQuery(sql)) {
        rs.next();
      final String version = rs.getString(1);
      
      // Extract the '.' delimited version.
      final Pattern p = Pattern.compile("[^\\d]*(\\d\\d\\.?\\d\\d\\.?\\d\\d)[^\\d]*");
      final Matcher m = p.matcher(version);
      
      if (!m.matches()) {
        throw new RuntimeException("Can't find message api version in msg_api_version="+version);
      }
     
      return m.group(1);
    }
  }
  
  /**
   * Turns NULL into "" and trims, so callers never see null from this helper.
   */
  private static String getString(final ResultSet rs, final String col) throws SQLException {
    final String value = rs.getString(col);
    return value == null ? "" : value.trim();
  }
  
  private static Field readField(final ResultSet rs) throws SQLException {
    
    final Field f = new Field();
    f.offset = rs.getInt("OFFSET");
    f.name = getString(rs, "NAME");
    f.label = getString(rs, "LABEL");
    f.desc = getString(rs, "FIELD_DESC");
    f.initialValue = getString(rs, "INITIAL_VAL");
    f.exampleValue = getString(rs, "EXAMPLE_VAL");
    // The upper-cased format serves as both output format and informat.
    f.informat = f.format = getString(rs, "FORMAT").toUpperCase();
    f.buildId = rs.getInt("BUILD_ID");
    f.binary = rs.getBoolean("BIN");
    f.fieldCloak = getString(rs, "MASKING_TYPE");
    f.printCloak = f.fieldCloak;
    
    f.type = getString(rs, "VARIABLE_TYPE");
    assert f.type != null;
    
    // Only the exact text "1", after trimming, adds the Rules consumer.
    if ("1".equals(getString(rs, "field_rule_accessible_ind"))) {
      f.consumers.add(Consumer.Rules);
    }

    // No db reference types are read.
    Arrays.fill(f.dbtypes, "");
    return f;
  }
}
