/*
 * Routes segment operations to one of several per-tenant segments, chosen by the transaction's
 * smh_multi_org_name value. The constructor takes parallel arrays of names and tenant segments. It
 * copies the first tenant's invariant fields into the base segment, and assertions check that all
 * tenants agree on them. addSegment, visitFields and print each decode the name from the
 * transaction, look it up, and delegate to the matching tenant segment.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.util.Arrays;

public class TenantDependentSegment extends Segment {

  /**
   * Comparing adjacent pairs chains equality across all tenants. Invariant fields must be exactly
   * Field, and their names and codecs are compared by reference.
   */
  private static boolean assertStuff(final TenantSegment segs[]) {
    for (int i = 1; i < segs.length; i++) {
      final TenantSegment segL = segs[i - 1];
      final TenantSegment segR = segs[i]; 
      assert segL.type == segR.type;
      assert segL.identifier == segR.identifier;
      assert segL.invariantLength == segR.invariantLength;
      for (int j = 0; j < INVARIANT_FIELD_COUNT; j++) {
        final Field invFieldL = segL.invariantFields[j];
        final Field invFieldR = segR.invariantFields[j];
        assert invFieldL.getClass() == Field.class;
        assert invFieldR.getClass() == Field.class;
        assert invFieldL.name == invFieldR.name;
        assert invFieldL.offset == invFieldR.offset;
        assert invFieldL.codec == invFieldR.codec;
        assert invFieldL.locked == invFieldR.locked;
      }
    }
    return true;
  }
  
  public static final int INVARIANT_FIELD_COUNT = 4;

  private final String multiOrgNames[];
  /**
   * Parallel to multiOrgNames, so the name at index i selects the segment at index i.
   */
  final TenantSegment tentantSegments[];

  public TenantDependentSegment(final String multiOrgNames[], final TenantSegment tentantSegments[]) {
    // The tenant array must be non-empty, because index 0 supplies the identifier, the type and
    // the leading invariant fields.
    super(tentantSegments[0].identifier, tentantSegments[0].type, Arrays.copyOf(tentantSegments[0].invariantFields, INVARIANT_FIELD_COUNT));
    this.multiOrgNames = Utils.intern(multiOrgNames);
    this.tentantSegments = tentantSegments;
    assertStuff(tentantSegments);
  }

  public Segment getTenantSegment(final Transaction txn) {
    final Field multiOrgField = txn.getMessageApiEncoding().smh_multi_org_name;
    final String multiOrgName = multiOrgField.decodeTrim(txn);
    // A name that is empty after trimming cannot select a tenant, so it is rejected.
    if (multiOrgName.isEmpty()) {
      throw new Field.FieldException("Segment " + type + " requires smh_multi_org_name to be set (in a multi-tenant environment)");
    }
    // Binary search requires multiOrgNames to be sorted, so the segment array must follow the same
    // order.
    final int bsIdx = Arrays.binarySearch(multiOrgNames, multiOrgName);
    if (bsIdx < 0) {
      throw new Field.FieldException("Segment " + type+" doesn't exist for smh_multi_org_name=\"" + multiOrgName +"\"");
    }
    return tentantSegments[bsIdx];
  }

  @Override
  public byte[] addSegment(final Transaction tran) {
    return getTenantSegment(tran).addSegment(tran);
  }
  
  @Override
  public void visitFields(final Field.Visitor visitor, final Transaction txn) {
    getTenantSegment(txn).visitFields(visitor, txn);
  }

  @Override
  public void print(final StringBuilder sb, final Transaction txn) {
    getTenantSegment(txn).print(sb, txn);
  }
}
