/*
 * Enumerates every segment type the transaction layer knows, each flagged with whether its records
 * carry a variable-length tail. Ordinals double as array indexes: Transaction sizes its
 * per-segment buffer table with SEGMENT_TYPE_COUNT and stores each segment at its ordinal, so
 * reordering constants changes those indexes. parseSegmentList turns comma- or space-separated
 * names into an array of constants.
 */
package com.ralnoro.finance.fraud.transaction;

public enum SegmentType {
	AQB(false), AQC(false), AQD(false), AQL(false), AQM(false), AQO(false), AQR(false),
	AQS(false),
	CMX(false), CQF(false), CQV(true),
	DBA(false), DCB(false), DCC(false), DCH(false), DCQ(false), DEE(false), DMX(false), DNA(false), DNC(false), DNO(false), DNP(false), DNR(false),
	DNS(false), DNU(false), DNX(false), DPD(false), DPP(false), DUA(false), DUS(false),
	HBB(false), HBP(false), HCP(false), HCT(false), HDF(false), HFC(false), HOB(false), HOT(false), HPB(false), HQM(false), HQO(false),
	L00(true), L01(true), L02(true), L03(true), L04(true), L05(true), L06(true), L07(true), L08(true), L09(true),
	L10(true), L11(true), L12(true), L13(true), L14(true), L15(true), L16(true), L17(true), L18(true), L19(true),
	L20(true), L21(true), L22(true), L23(true), L24(true), L25(true), L26(true), L27(true), L28(true), L29(true),
	L30(true), L31(true), L32(true), L33(true),
	RDK(false), RHX(false), ROB(false), RQO(false), RRF(false), RRR(false), RUA(false), RUR(false), RUX(false), SCC(false), SDA(false),
	SMC(false), SMH(false), SRP(false), SUS(false), TAB(false), TAE(false), TAQ(false),
	TBT(false), TCA(false), TCK(false), TCM(false), TCP(false), TCW(false), TDP(false),
	TMA(false), TMB(false), TMC(false), TMD(false), TME(false), TMI(false),
	TML(false), TMM(false), TMO(false), TMP(false), TMR(false), TMS(false), TMT(false),
	TNG(false), TPP(false), TSH(false), TSR(false), TST(false),
	UBT(false), UCC(false), UCM(false),
	UNM(false),
	V00(true), V01(true), V02(true), V03(true), V04(true), V05(true), V06(true), V07(true), V08(true), V09(true),
	V10(true), V11(true), V12(true), V13(true), V14(true), V15(true), V16(true), V17(true), V18(true), V19(true),
	V20(true), V21(true), V22(true), V23(true), V24(true), V25(true), V26(true), V27(true), V28(true), V29(true),
	V30(true), V31(true), V32(true), V33(true),
	WAX(false),
	XQO(false),
	YYY(true),
	Z00(true), Z01(true), Z02(true), Z03(true), Z04(true), Z05(true), Z06(true), Z07(true), Z08(true), Z09(true),
	Z10(true), Z11(true), Z12(true), Z13(true), Z14(true), Z15(true), Z16(true), Z17(true), Z18(true), Z19(true),
	Z20(true), Z21(true), Z22(true), Z23(true), Z24(true), Z25(true), Z26(true), Z27(true), Z28(true), Z29(true),
	Z30(true), Z31(true), Z32(true), Z33(true),
	ZMD(false);

	/**
	 * When true, Segment looks up a variable-data-length field and adds its value to the static
	 * length.
	 */
	public final boolean hasVariableLength;

	SegmentType(boolean variableWidth){
		this.hasVariableLength = variableWidth;
	}

	public static final SegmentType[] EMPTY_ARRAY = new SegmentType[0];

	/**
	 * Commas become spaces before trimming, so a list of only separators yields the shared empty
	 * array. Names must match constants exactly: "SMH, YYY" gives [SMH, YYY], and an unknown name
	 * makes valueOf throw IllegalArgumentException.
	 */
	public static SegmentType[] parseSegmentList(String s) {
		s = s.replace(',', ' ').trim();
		if(s.isEmpty())
			return EMPTY_ARRAY;
		final String[] segs = s.split("[\\s,]+");
		final SegmentType[] rv = new SegmentType[segs.length];
		for(int i = 0; i < segs.length; i++)
			rv[i] = valueOf(segs[i]);
		return rv;
	}

	/**
	 * Declared after the constants, so values() is ready when this is computed.
	 */
	public static final int SEGMENT_TYPE_COUNT = values().length;
}
