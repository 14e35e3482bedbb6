/*
 * Loads alert type definitions from FCM_ALERT_TYPE and resolves each one's entity types and key
 * fields against the message API. Factory runs one join query through MetadataFactory.execute,
 * which calls construct for each row, and each row becomes one AlertType. The constructor also
 * derives a set of per-type transaction fields by putting the lower-cased type name into fixed
 * field-name patterns. tag later writes an alert's id, version and create indicator into a
 * transaction through those fields. Equality, hashing and ordering depend only on type, so two
 * rows with the same type compare as equal.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.IndValue;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.meta.EntityType;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.annotation.CheckForNull;

/** Maps a row in FCM_ALERT_TYPE. */
public final class AlertType
 implements Comparable<AlertType> {

 public final String name;   // alert name
 public final EntityType type;  // alert type
 public final Field field_name; // API field containing the alert key
 public final EntityType contact_type; // contact type
 public final Field contact_type_field_name; // API field containing the contact key
 @CheckForNull
 public final EntityType parent_alert_type;   // parent alert type, if any
 @CheckForNull
 public final Field parent_alert_type_field_name;            // API field containing the parent alert key, if any
 /** cqf_alert_<$>_id: the alert id field. */
 private final Field cqf_alert_$_id;
 /** cqf_alert_version_<$>_nbr: the alert version number field. */
 private final Field cqf_alert_version_$_nbr;
 /** cqf_create_alert_<$>_ind: the create alert indicator field. */
 private final Field cqf_create_alert_$_ind;
 /** cqf_entity_value_<$>: the field that contains the entity value. */
 public final Field cqf_entity_value_$;
 /** cqf_rule_<$>_id: the rule ID field. */
 public final Field cqf_rule_$_id;
 /** cqf_rule_version_<$>_nbr: the rule version field. */
 public final Field cqf_rule_version_$_nbr;
 /** rrf_close_alert_<$>_ind: the close alert indicator field. */
 public final Field rrf_close_alert_$_ind;
 /** if true, the expiration timestamp should be set. */
 public final boolean setExpirationTimestamp;

 /**
  * Reads columns by name, so the order of the SELECT list does not matter here; the pattern fields
  * are resolved last because getField reads this.type.
  */
 private AlertType(final MessageAPIEncoding apie,final ResultSet rs)
 throws SQLException {
  this.name = SqlUtils.trimTrailing(rs,"alert_type_name");
  String s = SqlUtils.trimTrailingOrNull(rs,"alert_type");
  this.type = EntityType.valueOf(s);
  final MessageAPI api = apie.api;
  s = SqlUtils.trimTrailingOrNull(rs,"field_name");
  this.field_name = api.getField(s);
  s = SqlUtils.trimTrailingOrNull(rs,"contact_type");
  this.contact_type = EntityType.valueOf(s);
  s = SqlUtils.trimTrailingOrNull(rs,"contact_type_field_name");
  this.contact_type_field_name = api.getField(s);
  s = SqlUtils.trimTrailingOrNull(rs,"parent_alert_type");
  // The parent columns come from LEFT JOINs, so a type with no parent gets null for both the
  // parent type and its field instead of being dropped.
  this.parent_alert_type = s == null ? null : EntityType.valueOf(s);
  s = SqlUtils.trimTrailingOrNull(rs,"parent_alert_type_field_name");
  this.parent_alert_type_field_name =
   s == null ? null : api.getField(s);
  s = SqlUtils.trimTrailingOrNull(rs,"expiration_timestamp_ind");
  // Only the exact text "1" enables the expiration timestamp; null, "0" or any other value leaves
  // it false.
  this.setExpirationTimestamp = "1".equals(s);
  // These lookups must stay after this.type is assigned, because getField formats with type; moved
  // earlier, getField would dereference a null type.
  cqf_alert_$_id = getField(api,"cqf_alert_%s_id");
  cqf_alert_version_$_nbr =
   getField(api,"cqf_alert_version_%s_nbr");
  cqf_create_alert_$_ind =
   getField(api,"cqf_create_alert_%s_ind");
  cqf_entity_value_$ = getField(api,"cqf_entity_value_%s");
  cqf_rule_$_id = getField(api,"cqf_rule_%s_id");
  cqf_rule_version_$_nbr = getField(api,"cqf_rule_version_%s_nbr");
  rrf_close_alert_$_ind = getField(api,"rrf_close_alert_%s_ind");
 }

 /**
  * Writes the alert id and version number as longs into this type's own fields, then lets
  * create_ind assign itself to the create indicator field.
  */
 public void
 tag(final ServerTransaction txn,
  final long alert_id,
  final long version_nbr,
  final IndValue create_ind) {
  cqf_alert_$_id.setLong(txn,alert_id);
  cqf_alert_version_$_nbr.setLong(txn,version_nbr);

  create_ind.assignValue(txn,cqf_create_alert_$_ind);
 }

 private Field getField(final MessageAPI api,final String fmt) {
  final
  String nm = String.format(fmt,type.toString().toLowerCase());
  return api.getField(nm);
 }

 @Override
 public final int
 compareTo(AlertType o) {
  // Orders by type alone, matching equals and hashCode, so alert types sort and group by their
  // entity type.
  return type.compareTo(o.type);
 }

 @Override
 public final int
 hashCode() {
  return type.hashCode();
 }

 @Override
 public final boolean
 equals(Object o) {
  // Compares the type references with ==, so two instances are equal exactly when they share the
  // same EntityType object.
  return type == ((AlertType)o).type;
 }

 @Override public String
 toString() {
  return type+" "+field_name+" "+contact_type
   +" "+contact_type_field_name
   +" "+parent_alert_type
   +" "+parent_alert_type_field_name;
 }

 public static class
 Factory
  extends MetadataFactory<AlertType> {
  /**
   * The key field and contact joins are inner joins, so a row is left out when its key field or
   * its contact type's key field has no definition; only the parent side is optional.
   */
  private static final
  String sql = "SELECT at.alert_type_name, at.alert_type, at.parent_alert_type, at.contact_type, at.expiration_timestamp_ind,"
   + "fd.field_name, fd1.field_name AS parent_alert_type_field_name, fd2.field_name AS contact_type_field_name "
   + "FROM fcm_alert_type at "
   + "JOIN fcm_field_definition fd "
   + "ON at.key_field_id = fd.field_id "
   + "LEFT JOIN fcm_alert_type at1 "
   + "ON at.parent_alert_type = at1.alert_type "
   + "LEFT JOIN fcm_field_definition fd1 "
   + "ON at1.key_field_id = fd1.field_id "
   + "JOIN fcm_alert_type at2 "
   + "ON at.contact_type = at2.alert_type "
   + "JOIN fcm_field_definition fd2 "
   + "ON at2.key_field_id = fd2.field_id";

  private final MessageAPIEncoding apie;

  public
  Factory(final SqlDatabase db,final MessageAPIEncoding apie) {
   // Timing stats are named "<default schema>.FCM_ALERT_TYPE Select".
   super(new ElapsedTimeStats(getSelectStatName(db,"FCM_ALERT_TYPE")));
   this.apie = apie;
  }

  public AlertType[]
  getAlertTypes(final SqlConnection cnxn)
  throws SQLException {
   // execute never returns null, and construct never yields null, so the array holds one AlertType
   // per row that the join returns.
   final ArrayList<AlertType> rv = execute(cnxn,sql);
   return rv.toArray(new AlertType[rv.size()]);
  }

  @Override
  protected AlertType
  construct(final ResultSet rs)
  throws SQLException {
   return new AlertType(apie,rs);
  }
 }

/**
 * Getter for cqf_create_alert_$_ind.
 * @return cqf_create_alert_$_ind
 */
 public Field getCqf_create_alert_$_ind() {
  return cqf_create_alert_$_ind;
 }
}
