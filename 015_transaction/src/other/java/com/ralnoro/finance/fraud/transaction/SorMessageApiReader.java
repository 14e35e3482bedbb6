/*
 * Builds an Api description of message segments and their fields from a JDBC database. read opens
 * a connection, loads segments keyed by id, attaches their fields, reads the API version property
 * and, only when segments name more than one tenant, the tenant member lists, then closes the
 * connection. It then runs fixup, whose steps run in a fixed order: add default Z, V and L
 * segments (not in addendum mode), fold I##/O## template fields into the numbered segments, fill
 * initial values, call expand, derive aliases, and adjust each field. The addendum flag changes
 * both SQL filters and turns off the default segments.
 */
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
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

public class SorMessageApiReader extends MessageApiReader {
  private final java.util.Properties properties;
  private final String jdbcUrl;
  private final String schema;
  /**
   * Chooses the second branch of both WHERE filters (I##/O## rows instead of tenantless rows) and,
   * when true, skips adding the default Z, V and L segments in fixup.
   */
  private final boolean addendum; 
  
  public SorMessageApiReader(String jdbcUrl, String schema, java.util.Properties properties, boolean addendumMode) {
    this.jdbcUrl = jdbcUrl; this.properties = properties; this.schema = schema; this.addendum = addendumMode;
  }
  /**
   * Leaves URL, schema and properties null and turns addendum mode on; connect and close are
   * protected, so a subclass can supply the connection itself.
   */
  protected SorMessageApiReader() {
    this(null, null, null, true);
  }
  
  /**
   * Returns segments keyed by SEGMENT_ID, keeping rows that are not deleted and either have a
   * build id or pass the mode-specific test; the left join keeps segments that have no tenant, and
   * getString turns their tenant into "".
   */
  HashMap<Integer, Segment> selectSegments(Connection cnxn) throws SQLException {
    StringBuilder sb = new StringBuilder(); 
    sb.append("select "); 
    sb.append("SEGMENT_ID as ID, "); 
    sb.append("SEGMENT_ACRONYM as NAME, ");
    sb.append("SEGMENT_ID_VERSION as VERSION, "); 
    sb.append("SEGMENT_DESC as LABEL, ");
    sb.append("MULTI_ORG_NAME as TENANT_MULTI_ORG, ");
    sb.append("BUILD_ID, ");
    sb.append("SEGMENT_PREFIX_CHAR as FIELD_ALIAS_PREFIX, ");
    sb.append("SEGMENT_CONSORT_IO_TYPE as CONSORT, ");
    sb.append("SEGMENT_OSE_IO_TYPE as RULES, ");
    sb.append("SEGMENT_TDR_IO_TYPE as TDR, "); 
    sb.append("SEGMENT_USC_IO_TYPE as ODE ");
    sb.append("from FCM_SEGMENT_DEFINITION s ");
    sb.append("left join FCM_MULTI_ORG m ");
    sb.append("on s.TENANT_MULTI_ORG_ID=m.MULTI_ORG_ID ");
    sb.append("where s.LOGICAL_DEL_IND=0 ");
    sb.append("and (s.BUILD_ID is not null ");
    // Both branches close the parenthesis opened after "and", so the OR alternatives stay grouped
    // apart from the deletion test.
    if (addendum) {
      sb.append("or s.SEGMENT_ACRONYM='I##' ");
      sb.append("or s.SEGMENT_ACRONYM='O##') ");
    } else {
      sb.append("or s.TENANT_MULTI_ORG_ID is null) ");
    }
    String sql = sb.toString();
    if (logger.isDebugEnabled())
      logger.debug(sql);
    
    HashMap<Integer, Segment> rv = new HashMap<>(); 
    try (PreparedStatement stmt = cnxn.prepareStatement(sql)) {
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          Segment seg = new Segment(getString(rs, "NAME"));
          // A repeated ID would replace the earlier segment in the map.
          rv.put(rs.getInt("ID"), seg);
          seg.id = getString(rs, "VERSION");
          seg.label = getString(rs, "LABEL");
          seg.tenant = getString(rs, "TENANT_MULTI_ORG");
          // getInt yields 0 for SQL NULL, so a segment matched only by the mode-specific test
          // starts at build 0 and selectFields may raise it.
          seg.buildId = rs.getInt("BUILD_ID"); 
          // Read raw rather than through getString, so null survives and deriveFieldAliases can
          // skip the segment.
          seg.fieldAliasPrefix = rs.getString("FIELD_ALIAS_PREFIX");
          seg.setUsage(Consumer.Consortium, usage(rs, "CONSORT"));
          seg.setUsage(Consumer.OSE, usage(rs, "RULES"));
          seg.setUsage(Consumer.TDR, usage(rs, "TDR"));
          seg.setUsage(Consumer.ODE, usage(rs, "ODE"));
        }
      }
    }
    return rv;
  }
  /**
   * Null or blank cells mean no usage; any other trimmed text must exactly match a ConsumerType
   * constant name, or valueOf throws IllegalArgumentException.
   */
  private static ConsumerType usage(ResultSet rs, String col) throws SQLException {
    String s = rs.getString(col);
    if (s == null) 
      return null;
    s = s.trim();
    return s.isEmpty() ? null : ConsumerType.valueOf(s);
  }

  /**
   * Maps each tenant org name to the names of its member orgs that are not deleted and are flagged
   * for transaction use; the inner join leaves out orgs that have no tenant.
   */
  private HashMap<String, String[]> getTenantMembers(Connection cnxn) throws SQLException {

    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append("a.multi_org_name AS name, ");
    sb.append("b.multi_org_name AS tenant ");
    sb.append("FROM fcm_multi_org a ");
    sb.append("JOIN fcm_multi_org b ");
    sb.append("ON a.tenant_multi_org_id = b.multi_org_id ");
    sb.append("WHERE a.logical_del_ind='0' ");
    sb.append("AND a.tran_use_ind='1' ");
    
    String sql = sb.toString();
    if (logger.isDebugEnabled())
      logger.debug(sql);

    HashMap<String, List<String>> map = new HashMap<>();
    try (PreparedStatement stmt = cnxn.prepareStatement(sql)) {
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          String nm = getString(rs, "name");
          String tenant = getString(rs, "tenant");
          List<String> mbrs = map.get(tenant);
          if (mbrs == null) {
            mbrs = new ArrayList<>();
            map.put(tenant, mbrs);
          }
          mbrs.add(nm);
        }
      }
    }
    // Converts each member list to an array, sized to the entry, for the multiOrgs field.
    HashMap<String, String[]> rv = new HashMap<>(map.size());
    for (Map.Entry<String, List<String>> entry : map.entrySet()) 
      rv.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
    return rv;
  }

  /**
   * Attaches field rows to the segments loaded by selectSegments. Rows come sorted by starting
   * position, so each segment's list ends up ordered by offset, which the later fixups that read
   * the first or last field depend on. Only rows whose end_build_id is null become fields; the
   * others only raise the segment's buildId. For example, a segment at build 0 with a current
   * field begun in build 5 and a retired field ended in build 7 ends at buildId 7.
   */
  void selectFields(HashMap<Integer, Segment> segsById, Connection cnxn) throws SQLException {

    StringBuilder sb = new StringBuilder();
    sb.append("SELECT "); 
    sb.append("begin_build_id AS build_id, ");
    sb.append("end_build_id AS end_build_id, "); 
    sb.append("ex_sas_value AS example_val, ");
    sb.append("field_businessname AS label, "); 
    sb.append("field_desc, ");
    sb.append("field_initial_value AS initial_val, ");
    sb.append("field_name AS name, "); 
    sb.append("field_starting_pos AS offset, "); 
    sb.append("masking_type, ");
    sb.append("sas_ags_bin_informat_ind AS bin, "); 
    sb.append("sas_format AS format, ");
    sb.append("f.segment_id, ");
    sb.append("field_rule_accessible_ind, ");
    sb.append("variable_type ");
    sb.append("FROM fcm_field_definition f, fcm_segment_definition s "); 
    sb.append("WHERE s.segment_id = f.segment_id ");
    sb.append("AND field_length <> 0 ");
    sb.append("AND ((s.build_id IS NOT NULL ");
    sb.append("AND f.begin_build_id IS NOT NULL ");
    sb.append("AND f.end_build_id IS NULL) ");
    if (addendum) {
      sb.append("OR s.SEGMENT_ACRONYM='I##' ");
      sb.append("OR s.SEGMENT_ACRONYM='O##') ");
    } else {
      sb.append("OR s.TENANT_MULTI_ORG_ID IS NULL) ");
    }
    sb.append("ORDER BY field_starting_pos ");
    String sql = sb.toString();
    if (logger.isDebugEnabled())
      logger.debug(sql);

    try (PreparedStatement stmt = cnxn.prepareStatement(sql)) {
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          int segId = rs.getInt("SEGMENT_ID");
          Segment seg = segsById.get(segId);
          // Rows whose segment was filtered out by selectSegments are logged and skipped rather
          // than failing the read.
          if (seg == null)
            logger.error("segId=" + segId + " not found");
          else {
            int endBuildId = rs.getInt("end_build_id");
            // wasNull must be called right after getInt, because getInt returns 0 for a null
            // end_build_id.
            if (rs.wasNull()) {
              Field f = readField(rs);
              f.seg = seg;
              seg.fields.add(f);
              seg.buildId = Math.max(seg.buildId, f.buildId);
            } else
              seg.buildId = Math.max(seg.buildId, endBuildId);
            
          }
        }
      }
    }
  }

  /**
   * Sorts the given list in place, then drops each I##/O## template and every segment that has no
   * fields. The template's fields are copied into the segments that follow it in sorted order, and
   * copying stops at the first name that is not the same letter plus two digits. For example, with
   * I## followed by I01 and I02, each of them gets the template's fields through replace with "01"
   * or "02".
   */
  private static ArrayList<Segment> fixupPoundPoundSegments(List<Segment> segs) {
    Collections.sort(segs, Segment.byNameAndTenant);
    ArrayList<Segment> rv=new ArrayList<>(segs.size());
    int count=segs.size();
    for (int s=0; s<count; s++) {
      Segment seg = segs.get(s);

      if (seg.name.matches("[IO]##")) {
        // treat subsegments as part of #OO
        for (int ss=s+1; ss<count; ss++) {
          Segment ssSeg = segs.get(ss);
          String n=ssSeg.name;
          if (!n.matches(seg.name.substring(0,1)+"\\d{2}"))
            // not adjacent, adhoc segment, done copying fields to subsegments
            break;
          
          String r=n.substring(1);
          ArrayList<Field> a=new ArrayList<>(seg.fields.size());
          for (Field f: seg.fields)
            a.add(f.replace(ssSeg, r));
          // Inserted at index 0 so the template fields come before the segment's own fields.
          ssSeg.fields.addAll(0, a);
        }
        // do not add the #OO segment
        
      } else if (!seg.fields.isEmpty())
        rv.add(seg);
    }

    return rv;    
  }
  /**
   * Requires every segment to have at least one field, because get(0) throws on an empty list; the
   * first field by offset should be the seg_id_version field. When that field is blank it takes
   * the segment's version string; the asserts check this only when assertions are enabled.
   */
  private static void fixupSegmentIdFieldInitialValue(List<Segment> segs) {
    for (Segment seg : segs) {
      Field f = seg.fields.get(0);
      assert f.name.endsWith("_seg_id_version");
      if (f.initialValue==null || f.initialValue.isEmpty()) {
        assert seg.id!=null && !seg.id.isEmpty();
        f.initialValue=seg.id;
      } else
        assert f.initialValue.equals(seg.id) : f;
    }
  }
  /**
   * Only segments named I, O, V or Z plus two digits are handled; a name such as "v01_build_num"
   * is 13 characters long, and the first such field gets the segment's highest build id as its
   * initial value.
   */
  private static void fixupBuildIdFieldInitialValue(List<Segment> segs) {
    for (Segment seg: segs) {
      if (seg.name.matches("[IOVZ]\\d\\d")) {
        //fields are sorted by offset
        Field build_num=null;     
        for (Field f: seg.fields) {
          if (f.name.length()==13 &&  f.name.endsWith("_build_num")) {
            build_num=f;
            break;
          }
        }
        if (build_num!=null)
          build_num.initialValue=Integer.toString(seg.buildId);
      }
    }
  }
  private static void fixupIoSegmentVariableDataLengthFieldInitialValue(List<Segment> segs) {
    for (Segment seg: segs) {
      if (seg.name.matches("[IO]\\d\\d")) {
        //fields are sorted by offset
        Field variable_data_length=null;     
        for (Field f: seg.fields) {
          if (f.name.endsWith("_variable_data_length")) {
            variable_data_length=f;
            break;
          }
        }
        if (variable_data_length!=null) {
          Field last=seg.fields.get(seg.fields.size()-1);
          int len=last.offset+last.length()-32;
          variable_data_length.initialValue=Integer.toString(len);
        }

      }
    }
  }
  
  /**
   * If setting the schema fails, the new connection is closed before the error is rethrown, and
   * any close failure is attached as suppressed, so no open connection is left behind.
   */
  protected java.sql.Connection connect() throws SQLException {
    Connection rv = DriverManager.getConnection(jdbcUrl, properties);
    try {
      rv.setSchema(schema);
    } catch (SQLException | RuntimeException e) {
      try {
        rv.close();
      } catch (SQLException ce) {
        e.addSuppressed(ce);
      }
      throw e;
    }
    return rv;
  }

  protected void close(Connection cnxn) throws SQLException {
    cnxn.close();
  }
  
  /**
   * Returns true as soon as a second non-empty tenant name differs from the first one seen. For
   * example, tenants "", "A", "A", "B" return true at "B", and a list with only "A" returns false.
   */
  private static boolean isMultiTenant(Collection<Segment> segments) {
    String first="";
    for (Segment seg : segments) {
      if (seg.tenant!=null && !seg.tenant.isEmpty()) 
        if (!first.equals(seg.tenant) && first!="")
          return true;
        else
          first=seg.tenant;
    }
    return false;
  }
  /**
   * The order of steps matters: fields need the segment map, and tenant members are only looked up
   * when more than one tenant appears. The connection is closed in finally, even when a query
   * throws, before any fixup runs; the built Api is stored in the api field and returned.
   */
  @Override
  public Api read() throws SQLException, NamingException {

    HashMap<Integer, Segment> segsById;
    String v; 
    boolean multiTenant;
    
    Connection cnxn = connect();
    try {
      segsById = selectSegments(cnxn);
      selectFields(segsById, cnxn);
      v = selectApiVersionProperty(cnxn);
      multiTenant = isMultiTenant(segsById.values()); 
      if (multiTenant) {
        HashMap<String, String[]> tenantMbrs=getTenantMembers(cnxn);
        for (Segment seg: segsById.values())
          if (seg.tenant!=null)
            seg.multiOrgs=tenantMbrs.get(seg.tenant);
      }
    } finally {
      close(cnxn);
    }
    
    api = new Api(v, dateTime, new ArrayList<>(segsById.values()), multiTenant);
    
    fixup(api);
    
    return api;
    
  }
  /**
   * Default segments are added first, so the later steps see them. The pound fold runs before the
   * build-number and length fixups, which only match numbered names and need the template fields
   * already copied in. Segment id initial values are filled after expand.
   */
  private void fixup(Api rv) {
    if ( !addendum) {
      fixupMissingZSegment(rv.segments);
      fixupMissingVSegment(rv.segments);
      fixupMissingLSegment(rv.segments);
    }
    rv.segments=fixupPoundPoundSegments(rv.segments);
    fixupBuildIdFieldInitialValue(rv.segments);
    fixupIoSegmentVariableDataLengthFieldInitialValue(rv.segments);
    
    rv.segments=expand(rv.segments);
    fixupSegmentIdFieldInitialValue(rv.segments);
    deriveFieldAliases(rv.segments);
    
    for (Segment seg : api.segments) {
      for (Field f : seg.fields) {
        f.deriveLockedFlag();
        f.fixupBinaryFlag();
        f.fixupType();
      }
    }    
  }

  /**
   * Moves a label that starts with "_" plus the segment's prefix plus "_" into alias and blanks
   * the label. For example, prefix "X" turns label "_X_amount" into alias "_X_amount" with label
   * "".
   */
  private static void deriveFieldAliases(List<Segment> segs) {
    for (Segment seg: segs) {
      if (seg.fieldAliasPrefix==null)
        continue;
      
      String prefix="_"+seg.fieldAliasPrefix+"_";
      for (Field f: seg.fields) {
        //filter fields that start with _xx_
        if (f.label.startsWith(prefix)) {
          //  skip labels that are a single whitespace character
          if (!f.label.matches("\\s")) {
            f.alias=f.label;
            f.label="";
          }
        }
      }
    }
  }
  
  /**
   * Appends to the segment's field list, so callers add fields in ascending offset order; a format
   * starting with "$" makes the type Text, and any other format makes it Numeric.
   */
  private static Field newField(Segment seg, String nm, int offset, String format) {
    Field rv = new Field();
    rv.name = nm; 
    rv.offset = offset;
    rv.format = format;
    rv.type = format.startsWith("$") ? "Text" : "Numeric";
    rv.seg = seg;
    seg.fields.add(rv);
    return rv;
  }
  /**
   * Does nothing if any Z segment with a two-digit number exists; otherwise it reuses a Z## row or
   * creates one, and gives it default fields only when it has none. The offsets are contiguous:
   * 0+8=8, 8+100=108, 108+1=109, 109+8=117, 117+8=125, 125+12=137, and 137+40=177.
   */
  private static void fixupMissingZSegment(List<Segment> segs) {
    Segment zseg = null;
    for (Segment seg : segs) {
      if (seg.name.matches("Z\\d\\d"))
        return;
      if (seg.name.matches("Z##"))
        zseg = seg;
    }
    if (zseg == null) {
      zseg = new Segment("Z##");
      zseg.id = "1101##01";
      zseg.setUsage(Consumer.ODE, ConsumerType.u);
      segs.add(zseg);
    }
    if (zseg.fields.isEmpty()) {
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

  /**
   * Same pattern as the Z segment, for V; the last default field is the build number, which a
   * later fixup sets.
   */
  private static void fixupMissingVSegment(List<Segment> segs) {
    Segment vseg = null;
    for (Segment seg : segs) {
      if (seg.name.matches("V\\d\\d"))
        return;
      if (seg.name.equals("V##"))
        vseg = seg;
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
   * Checks for L00 itself rather than numbered L segments; a reused L## row keeps its L## name,
   * while a newly created segment is named L00.
   */
  private static void fixupMissingLSegment(List<Segment> segs) {
    Segment lseg = null;
    for (Segment seg : segs) {
      if (seg.name.matches("L00"))
        return;
      if (seg.name.equals("L##"))
        lseg = seg;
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
   * Reads the msg_api_version property and extracts six digits written as pairs with optional dots
   * and no other digits around them. For example, "v12.04.01" gives "12.04.01" and "120401" gives
   * "120401"; any other digit elsewhere makes the match fail and throws RuntimeException.
   */
  private static String selectApiVersionProperty(Connection cnxn) throws SQLException {
    String s=null;
    final String sql = "select PROPERTY_VALUE from FCM_PROPERTY where property_name='msg_api_version'";
    try (Statement stmt = cnxn.createStatement()) {
      try (ResultSet rs = stmt.executeQuery(sql)) {
        rs.next();

        String rv = rs.getString(1);
        Pattern p = Pattern.compile("[^\\d]*(\\d\\d\\.?\\d\\d\\.?\\d\\d)[^\\d]*");
        Matcher m = p.matcher(rv);
        if (!m.matches())
          throw new RuntimeException("Can't find message api version in msg_api_version=" + rv);
        s=m.group(1);
      }
    }
    return s;
  }

  /**
   * Turns SQL NULL into "" and trims the value, so callers never get null text.
   */
  private static String getString(ResultSet rs, String col) throws SQLException {
    String rv = rs.getString(col);
    return rv==null ? "" : rv.trim();
  }
  
  /**
   * Format is upper-cased and also used as the informat, the masking type sets both field and
   * print cloak, an indicator of exactly "1" adds the Rules consumer, and every dbtypes slot is
   * set to "".
   */
  private static Field readField(ResultSet rs) throws SQLException {
    Field f = new Field();

    f.offset = rs.getInt("OFFSET");
    f.name = getString(rs, "NAME");
    f.label = getString(rs, "LABEL");
    f.desc = getString(rs, "FIELD_DESC");
    f.initialValue = getString(rs, "INITIAL_VAL");
    f.exampleValue = getString(rs, "EXAMPLE_VAL");
    f.informat = f.format = getString(rs, "FORMAT").toUpperCase();
    f.buildId = rs.getInt("BUILD_ID");
    f.binary = rs.getBoolean("BIN");
    f.fieldCloak = getString(rs, "MASKING_TYPE");
    f.printCloak = f.fieldCloak;
    f.type = getString(rs, "VARIABLE_TYPE");
    assert(f.type != null);

    if ("1".equals(getString(rs, "field_rule_accessible_ind")))
      f.consumers.add(Consumer.Rules);

    Arrays.fill(f.dbtypes, "");
    return f;
  }
}
