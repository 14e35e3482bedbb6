/*
 * Presents one repetition of a template segment. Description, length, sort order, the
 * variable-length flag and usage are read from the template, while the ID version and acronym have
 * ## rewritten. getFields wraps each template field whose name holds ## in a RepeatedFieldImpl for
 * the same revision.
 */
package com.ralnoro.finance.fraud.transaction.drivers.xml;

import java.util.ArrayList;
import java.util.List;

/**
 *  Metadata for one repetition of a template segment; "##" in names is
 *  replaced by the two-digit revision number.
 */
public class RepeatedSegmentMetadataImpl implements SegmentMetadata {
    final SegmentMetadata template;
    public final int revision;
    List<FieldMetadata> fields = new ArrayList<FieldMetadata>();

    public RepeatedSegmentMetadataImpl(SegmentMetadata template, int revision) {
        this.template = template;
        this.revision = revision;
    }

  @Override
  public String getIDVersion() {
      String baseVersion = template.getIDVersion();
      return baseVersion.replace("##",String.format("%02d",revision));
  }

  @Override
  public String getAcronym() {
      String baseVersion = template.getAcronym();
      return baseVersion.replace("##",String.format("%02d",revision));
  }

  @Override
  public String getDescription() {
      return template.getDescription();
  }

  @Override
  public int getLength() {
      return template.getLength();
  }

  @Override
  public int getSortOrder() {
      return template.getSortOrder();
  }

  @Override
  public boolean isVariableLength() {
      return template.isVariableLength();
  }

  @Override
  public List<FieldMetadata> getFields() {
      // A new list is built on every call. Fields without ## are the template's own objects,
      // shared by all revisions.
      List<? extends FieldMetadata> baseFields = template.getFields();
      List fieldMetadata= new ArrayList<FieldMetadata>();
      for (FieldMetadata f : baseFields) {
          if (f.getName().contains("##")) {
              RepeatedFieldImpl rfi = new RepeatedFieldImpl(f,revision);
              fieldMetadata.add(rfi);
          }else{
              fieldMetadata.add(f);  
          }
      }
      return fieldMetadata;
  }

  @Override
  public UsageDefinition getUsage(String type) {
      return template.getUsage(type);
  }

  @Override
  public int getRepeatedSegments() {
      // A repetition cannot itself repeat, so asking it for a repeat count always throws.
      throw new RuntimeException("This is a repeated type.  Are you nesting?");
  }
}
