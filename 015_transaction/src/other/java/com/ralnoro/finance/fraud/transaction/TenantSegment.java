/*
 * A tenant-specific segment that carries a build id and has a fixed byte length. addSegment takes
 * a buffer of that length from the encoding's factory and stores it in the transaction's slot for
 * this segment type. It then runs the initializer over the fields.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.ByteArrayFactory;

public class TenantSegment extends Segment {

  public final int buildId;
  public final Field xxx_build_num;
  private final int length;

  public TenantSegment(final String identifier, final SegmentType segmentType, final Field fields[], final int buildId) {
    super(identifier, segmentType, fields);
    assert buildId > 0: segmentType;
    assert segmentType.isTenantDependent: segmentType;
    this.buildId = buildId;
    // The third field must be the build-number field, as the name-suffix assertion checks.
    this.xxx_build_num = fields[2];
    assert xxx_build_num.name.endsWith("_build_num");
    final Field lastField = fields[fields.length - 1];
    // For example, a last field at offset 40 with length 8 gives 48 bytes.
    this.length = lastField.offset + lastField.length;
  }

  @Override
  public byte[] addSegment(final Transaction txn) {
    final ByteArrayFactory factory = txn.messageApiEncoding.segmentFactory;
    final byte bytes[] = factory.getByteArray(length);
    txn.segments[ type.ordinal() ] = bytes;
    visitFields(initializer, txn);
    return bytes;
  }
}
