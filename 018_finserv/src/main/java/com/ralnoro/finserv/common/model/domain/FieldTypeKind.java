package com.ralnoro.finserv.common.model.domain;

/**
 * The kinds of variable field, by the family of segments that hold them: user variables (V##),
 * input client variables (I##) and output client variables (O##).
 */
public enum FieldTypeKind {
    USER_VAR_KIND("V"), INPUT_CLIENT_VAR_KIND("I"), OUTPUT_CLIENT_VAR_KIND("O");

    private final String segmentPrefix;

    FieldTypeKind(final String segmentPrefix) {
        this.segmentPrefix = segmentPrefix;
    }

    /**
     * True for a name of the form "_V_...", "_I_..." or "_O_...": a field of one variable kind.
     */
    public static boolean isVIOxxOnly(String name) {
        return name.matches("^_[VIO]_.*");
    }

    /** The first letter of the acronyms of this kind's segments. */
    public String getSegmentPrefix() {
        return segmentPrefix;
    }
}
