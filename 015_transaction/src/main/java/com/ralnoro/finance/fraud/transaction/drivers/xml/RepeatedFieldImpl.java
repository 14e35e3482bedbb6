/*
 * Presents one repetition of a template field. The name and the Java field name have each ##
 * replaced by the revision written as two digits, and every other property is read from the
 * template on each call.
 */
package com.ralnoro.finance.fraud.transaction.drivers.xml;

public class RepeatedFieldImpl implements FieldMetadata {
    public final FieldMetadata template;
    public final int revision;
    public RepeatedFieldImpl( FieldMetadata template, int revision ) {
        this.revision = revision;
        this.template = template;
    }

    @Override
    public String getName() {
        // Revision 3 turns ACCT_##_ID into ACCT_03_ID; revisions of 100 or more give three digits,
        // and a negative revision gives a minus sign.
        return template.getName().replace("##", String.format("%02d",revision));
    }

  @Override
  public String getJavaFieldName() {
      return template.getJavaFieldName().replace("##",String.format("%02d",revision));
  }

  @Override
  public int getLength() {
    return template.getLength();
  }

  @Override
  public int getOffset() {
    return template.getOffset();
  }

  @Override
  public String getDescription() {
    return template.getDescription();
  }

  @Override
  public String getVariableType() {
    return template.getVariableType();
  }

  @Override
  public String getDBMSVariableType() {
    return template.getDBMSVariableType();
  }

  @Override
  public String getFormat() {
    return template.getFormat();
  }

  @Override
  public String getInformat() {
    return template.getInformat();
  }

  @Override
  public int getSegmentID() {
    return template.getSegmentID();
  }

  @Override
  public boolean isForBitData() {
    return template.isForBitData();
  }

  @Override
  public String getJavaDataType() {
    return template.getJavaDataType();
  }

  @Override
  public String getCDataType() {
    return template.getCDataType();
  }

  @Override
  public boolean isEnum() {
    return template.isEnum();
  }

  /**
   * Hash is the template's own. Equality needs another repetition with an equal template and the
   * same revision.
   */
  @Override
  public int hashCode() {
    return template.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof RepeatedFieldImpl)) return false;
    RepeatedFieldImpl other = (RepeatedFieldImpl) o;
    // Revisions of one template share a hash code but are unequal, so hashed collections put them
    // in the same bucket.
    return revision == other.revision && template.equals(other.template);
  }
}
