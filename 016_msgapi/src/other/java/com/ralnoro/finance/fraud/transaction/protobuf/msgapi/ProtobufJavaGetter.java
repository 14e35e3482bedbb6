/*
 * Decodes a serialized protobuf transaction and writes its values into the fixed-layout segments
 * that a Transaction already holds. getProtobufVals parses the bytes and stores the RRR and Z00 to
 * Z15 sub-messages in instance fields. It then handles each segment type in a fixed order, RRR
 * first and then Z00 through Z15. For each segment the transaction holds, an anonymous
 * Field.Visitor runs over that segment's layout, matches each field name to a protobuf getter and
 * calls the field's encode method when the value is set. For Z segments a second step copies
 * variable data behind the fixed part and grows the segment buffer when needed.
 */
package com.ralnoro.finance.fraud.transaction.protobuf.msgapi;

import com.google.protobuf.ByteString;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.io.IOException;
import java.util.Arrays;

/**
 * Copies the values of a protobuf Transaction message into the fixed-layout segments of a
 * Transaction, using one field visitor per segment type.
 */
public class ProtobufJavaGetter {

	/**
	 * One parsed sub-message per segment type. Each call replaces them, and the visitors read
	 * them. Between calls they still hold the last call's values.
	 */
	private TransactionProtos.RRR RRR;
	/**
	 * Each Z block in getProtobufVals reads only its own field here, in both its visitor and its
	 * variable data step; for example, the Z07 block reads only Z07.
	 */
	private TransactionProtos.Z00 Z00;
	private TransactionProtos.Z01 Z01;
	private TransactionProtos.Z02 Z02;
	private TransactionProtos.Z03 Z03;
	private TransactionProtos.Z04 Z04;
	private TransactionProtos.Z05 Z05;
	private TransactionProtos.Z06 Z06;
	private TransactionProtos.Z07 Z07;
	private TransactionProtos.Z08 Z08;
	private TransactionProtos.Z09 Z09;
	private TransactionProtos.Z10 Z10;
	private TransactionProtos.Z11 Z11;
	private TransactionProtos.Z12 Z12;
	private TransactionProtos.Z13 Z13;
	private TransactionProtos.Z14 Z14;
	private TransactionProtos.Z15 Z15;

	/** Number of variable data bytes to copy: the content length, limited to the bytes actually present. */
	private static int variableDataLength(final ByteString bs, final int contentLength) {
		// Clamps into [0, bs.size()]. With 16 bytes of data, a content length of 100 gives 16, -5
		// gives 0 and 10 gives 10. The lower bound keeps a negative count from reaching copyTo.
		return Math.max(0, Math.min(contentLength, bs.size()));
	}


	/** Parses the protobuf transaction in trxdata and encodes its values into the segments present in txn. */
	public synchronized void getProtobufVals(final Transaction txn, final byte [] trxdata) throws IOException {
		// The parsed sub-messages are kept in instance fields that the anonymous visitors read,
		// which is why the method is synchronized. Without the lock, two concurrent calls on one
		// instance could read each other's messages. The lock is per instance, so separate
		// instances do not block each other. parseFrom throws InvalidProtocolBufferException, an
		// IOException, on malformed bytes. It does so before any field of this object or any
		// segment of txn is changed.
		final com.ralnoro.finance.fraud.transaction.protobuf.msgapi.TransactionProtos.Transaction  trans  = com.ralnoro.finance.fraud.transaction.protobuf.msgapi.TransactionProtos.Transaction.parseFrom(trxdata);
		// A sub-message absent from the input comes back as its default instance rather than null.
		// Every has-check for it is then false, and that segment's fields are left as they were.
		RRR = trans.getRrr();
		// All sixteen Z fields are replaced before any segment is written, so every block that
		// runs reads this call's message, even when other blocks were skipped. Fields for segments
		// the transaction lacks are set as well and are then never read.
		Z00 = trans.getZ00();
		Z01 = trans.getZ01();
		Z02 = trans.getZ02();
		Z03 = trans.getZ03();
		Z04 = trans.getZ04();
		Z05 = trans.getZ05();
		Z06 = trans.getZ06();
		Z07 = trans.getZ07();
		Z08 = trans.getZ08();
		Z09 = trans.getZ09();
		Z10 = trans.getZ10();
		Z11 = trans.getZ11();
		Z12 = trans.getZ12();
		Z13 = trans.getZ13();
		Z14 = trans.getZ14();
		Z15 = trans.getZ15();


		// A segment is filled only when txn already holds bytes for it; this method never adds a
		// segment that was missing. The presence test uses the transaction's data, while the field
		// layout comes from the message API encoding.
		if (null != txn.getSegment(SegmentType.RRR)) {
			// The layout comes from txn.messageApiEncoding.api, so field names and the field set
			// follow that encoding, while the presence test above looks at the bytes txn holds.
			// Both use the same SegmentType constant; naming different constants in the two places
			// would visit one layout while testing for another segment.
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.RRR);
			// The visitor is called for each field in the segment layout, and the field name picks
			// the protobuf getter. Names without a matching case are skipped, as are fields not
			// set in the message. Either way, those bytes in the segment keep their previous
			// content.
			final Field.Visitor RRRgetter = new Field.Visitor() {

				// visitFields calls visitField for the fields of the layout. Its txn parameter
				// shadows the method's txn, so each encode call writes into the transaction that
				// visitFields passes in, and getProtobufVals hands visitFields its own txn.
				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;
					long date;
					long time;

					// Matching uses String equality on the exact, case-sensitive name, so a field
					// named rrr_Score_1 would match nothing. A null field.name would make this
					// switch throw NullPointerException, ending the call with any fields already
					// encoded left in place.
					switch (field.name) {

						// Text values go to encodeText exactly as the protobuf string holds them;
						// this code does no trimming, padding or length check. A string that is
						// set but has no characters still passes its has-check, so encodeText is
						// called with it rather than skipped.
						case "rrr_service":
							if (RRR.hasRrrService()) {
								s = RRR.getRrrService();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_model_package_id":
							if (RRR.hasRrrModelPackageId()) {
								s = RRR.getRrrModelPackageId();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_release_version":
							if (RRR.hasRrrReleaseVersion()) {
								s = RRR.getRrrReleaseVersion();
								field.encodeText(txn, s);
							}
							break;
						// Model id, version, score, sup score, trace, three risk reasons and three
						// oper reasons repeat for slots 1 to 4. The trailing digit of the case
						// name is the slot.
						case "rrr_model_id_1":
							if (RRR.hasRrrModelId1()) {
								s = RRR.getRrrModelId1();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_model_version_1":
							if (RRR.hasRrrModelVersion1()) {
								s = RRR.getRrrModelVersion1();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_score_1":
							if (RRR.hasRrrScore1()) {
								// Scores and reason values are assigned to a double before
								// encodeDouble, whatever their protobuf type.
								value = RRR.getRrrScore1();
								field.encodeDouble(txn, value);
							}
							break;
						// Score and sup score have separate has-checks, so a message that sets
						// only rrr_sup_score_1 updates that field and leaves the rrr_score_1 bytes
						// as they were. A value explicitly set to 0 passes the check and is
						// encoded, which differs from leaving it unset.
						case "rrr_sup_score_1":
							if (RRR.hasRrrSupScore1()) {
								value = RRR.getRrrSupScore1();
								field.encodeDouble(txn, value);
							}
							break;
						// The model trace is text, unlike the numeric score fields beside it, so
						// it goes through encodeText.
						case "rrr_model_trace_1":
							if (RRR.hasRrrModelTrace1()) {
								s = RRR.getRrrModelTrace1();
								field.encodeText(txn, s);
							}
							break;
						// In the getter names the reason number and the model slot run together.
						// For example, rrr_risk_reason2_3 maps to getRrrRiskReason23. Keep this
						// pairing when adding slots.
						case "rrr_risk_reason1_1":
							if (RRR.hasRrrRiskReason11()) {
								value = RRR.getRrrRiskReason11();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_risk_reason2_1":
							if (RRR.hasRrrRiskReason21()) {
								value = RRR.getRrrRiskReason21();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_risk_reason3_1":
							if (RRR.hasRrrRiskReason31()) {
								value = RRR.getRrrRiskReason31();
								field.encodeDouble(txn, value);
							}
							break;
						// Oper reasons are separate protobuf fields from risk reasons, each with
						// its own has-check, so setting rrr_risk_reason1_1 does nothing to
						// rrr_oper_reason1_1.
						case "rrr_oper_reason1_1":
							if (RRR.hasRrrOperReason11()) {
								value = RRR.getRrrOperReason11();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_oper_reason2_1":
							if (RRR.hasRrrOperReason21()) {
								value = RRR.getRrrOperReason21();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_oper_reason3_1":
							if (RRR.hasRrrOperReason31()) {
								value = RRR.getRrrOperReason31();
								field.encodeDouble(txn, value);
							}
							break;
						// Slot 2 begins here with the same eleven cases as slot 1. Slots are
						// handled independently, so a message may fill slot 2 while slot 1 stays
						// unset.
						case "rrr_model_id_2":
							if (RRR.hasRrrModelId2()) {
								s = RRR.getRrrModelId2();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_model_version_2":
							if (RRR.hasRrrModelVersion2()) {
								s = RRR.getRrrModelVersion2();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_score_2":
							if (RRR.hasRrrScore2()) {
								value = RRR.getRrrScore2();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_sup_score_2":
							if (RRR.hasRrrSupScore2()) {
								value = RRR.getRrrSupScore2();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_model_trace_2":
							if (RRR.hasRrrModelTrace2()) {
								s = RRR.getRrrModelTrace2();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_risk_reason1_2":
							if (RRR.hasRrrRiskReason12()) {
								value = RRR.getRrrRiskReason12();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_risk_reason2_2":
							if (RRR.hasRrrRiskReason22()) {
								value = RRR.getRrrRiskReason22();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_risk_reason3_2":
							if (RRR.hasRrrRiskReason32()) {
								value = RRR.getRrrRiskReason32();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_oper_reason1_2":
							if (RRR.hasRrrOperReason12()) {
								value = RRR.getRrrOperReason12();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_oper_reason2_2":
							if (RRR.hasRrrOperReason22()) {
								value = RRR.getRrrOperReason22();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_oper_reason3_2":
							if (RRR.hasRrrOperReason32()) {
								value = RRR.getRrrOperReason32();
								field.encodeDouble(txn, value);
							}
							break;
						// Slot 3 repeats the eleven cases. When a slot is copied to make another,
						// every case name, has-check and getter needs the new digit; a missed one
						// would read a neighbouring slot's value into this slot's field.
						case "rrr_model_id_3":
							if (RRR.hasRrrModelId3()) {
								s = RRR.getRrrModelId3();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_model_version_3":
							if (RRR.hasRrrModelVersion3()) {
								s = RRR.getRrrModelVersion3();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_score_3":
							if (RRR.hasRrrScore3()) {
								value = RRR.getRrrScore3();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_sup_score_3":
							if (RRR.hasRrrSupScore3()) {
								value = RRR.getRrrSupScore3();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_model_trace_3":
							if (RRR.hasRrrModelTrace3()) {
								s = RRR.getRrrModelTrace3();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_risk_reason1_3":
							if (RRR.hasRrrRiskReason13()) {
								value = RRR.getRrrRiskReason13();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_risk_reason2_3":
							if (RRR.hasRrrRiskReason23()) {
								value = RRR.getRrrRiskReason23();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_risk_reason3_3":
							if (RRR.hasRrrRiskReason33()) {
								value = RRR.getRrrRiskReason33();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_oper_reason1_3":
							if (RRR.hasRrrOperReason13()) {
								value = RRR.getRrrOperReason13();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_oper_reason2_3":
							if (RRR.hasRrrOperReason23()) {
								value = RRR.getRrrOperReason23();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_oper_reason3_3":
							if (RRR.hasRrrOperReason33()) {
								value = RRR.getRrrOperReason33();
								field.encodeDouble(txn, value);
							}
							break;
						// Slot 4 is the last slot handled here, so a layout field such as
						// rrr_model_id_5 would find no case.
						case "rrr_model_id_4":
							if (RRR.hasRrrModelId4()) {
								s = RRR.getRrrModelId4();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_model_version_4":
							if (RRR.hasRrrModelVersion4()) {
								s = RRR.getRrrModelVersion4();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_score_4":
							if (RRR.hasRrrScore4()) {
								value = RRR.getRrrScore4();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_sup_score_4":
							if (RRR.hasRrrSupScore4()) {
								value = RRR.getRrrSupScore4();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_model_trace_4":
							if (RRR.hasRrrModelTrace4()) {
								s = RRR.getRrrModelTrace4();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_risk_reason1_4":
							if (RRR.hasRrrRiskReason14()) {
								value = RRR.getRrrRiskReason14();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_risk_reason2_4":
							if (RRR.hasRrrRiskReason24()) {
								value = RRR.getRrrRiskReason24();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_risk_reason3_4":
							if (RRR.hasRrrRiskReason34()) {
								value = RRR.getRrrRiskReason34();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_oper_reason1_4":
							if (RRR.hasRrrOperReason14()) {
								value = RRR.getRrrOperReason14();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_oper_reason2_4":
							if (RRR.hasRrrOperReason24()) {
								value = RRR.getRrrOperReason24();
								field.encodeDouble(txn, value);
							}
							break;
						case "rrr_oper_reason3_4":
							if (RRR.hasRrrOperReason34()) {
								value = RRR.getRrrOperReason34();
								field.encodeDouble(txn, value);
							}
							break;
						// From here on the RRR fields are not per slot. Text, date and time fields
						// follow the same has-check rule as above.
						case "rrr_prelim_dec_code":
							if (RRR.hasRrrPrelimDecCode()) {
								s = RRR.getRrrPrelimDecCode();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_action_info":
							if (RRR.hasRrrActionInfo()) {
								s = RRR.getRrrActionInfo();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_dnd_date":
							if (RRR.hasRrrDndDate()) {
								// Date and time values are cast to long and passed to
								// encodeMilliTime unchanged. Both date fields and time fields go
								// through the same call, and no unit conversion is done here.
								date = (long) RRR.getRrrDndDate();
								field.encodeMilliTime(txn, date);
							}
							break;
						case "rrr_dnd_time":
							if (RRR.hasRrrDndTime()) {
								// Date and time are separate protobuf fields with separate checks,
								// so a message that sets rrr_dnd_date but not rrr_dnd_time updates
								// only the date field. A time that is set to 0 is still passed to
								// encodeMilliTime as 0.
								time = (long) RRR.getRrrDndTime();
								field.encodeMilliTime(txn, time);
							}
							break;
						case "rrr_action_until_date":
							if (RRR.hasRrrActionUntilDate()) {
								date = (long) RRR.getRrrActionUntilDate();
								field.encodeMilliTime(txn, date);
							}
							break;
						case "rrr_action_until_time":
							if (RRR.hasRrrActionUntilTime()) {
								time = (long) RRR.getRrrActionUntilTime();
								field.encodeMilliTime(txn, time);
							}
							break;
						case "rrr_count":
							if (RRR.hasRrrCount()) {
								// rrr_count is read and encoded as text, not through encodeDouble,
								// so whatever characters the message holds reach encodeText
								// without any numeric parsing.
								s = RRR.getRrrCount();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_action_code":
							if (RRR.hasRrrActionCode()) {
								s = RRR.getRrrActionCode();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_script_1":
							// The four script fields each have their own has-check, so a message
							// that sets only rrr_script_3 writes that field and leaves scripts 1,
							// 2 and 4 as they were.
							if (RRR.hasRrrScript1()) {
								s = RRR.getRrrScript1();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_script_2":
							if (RRR.hasRrrScript2()) {
								s = RRR.getRrrScript2();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_script_3":
							if (RRR.hasRrrScript3()) {
								s = RRR.getRrrScript3();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_script_4":
							if (RRR.hasRrrScript4()) {
								s = RRR.getRrrScript4();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_unused":
							if (RRR.hasRrrUnused()) {
								s = RRR.getRrrUnused();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_sys_rtn_code":
							// The return code, error code and info fields for sys and mod are all
							// text and all independent, so an error code can be written without
							// its info fields.
							if (RRR.hasRrrSysRtnCode()) {
								s = RRR.getRrrSysRtnCode();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_sys_err_code":
							if (RRR.hasRrrSysErrCode()) {
								s = RRR.getRrrSysErrCode();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_sys_err_info1":
							if (RRR.hasRrrSysErrInfo1()) {
								s = RRR.getRrrSysErrInfo1();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_sys_err_info2":
							if (RRR.hasRrrSysErrInfo2()) {
								s = RRR.getRrrSysErrInfo2();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_mod_rtn_code":
							if (RRR.hasRrrModRtnCode()) {
								s = RRR.getRrrModRtnCode();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_mod_err_code":
							if (RRR.hasRrrModErrCode()) {
								s = RRR.getRrrModErrCode();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_mod_err_info1":
							if (RRR.hasRrrModErrInfo1()) {
								s = RRR.getRrrModErrInfo1();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_mod_err_info2":
							if (RRR.hasRrrModErrInfo2()) {
								s = RRR.getRrrModErrInfo2();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_process_ind":
							if (RRR.hasRrrProcessInd()) {
								s = RRR.getRrrProcessInd();
								field.encodeText(txn, s);
							}
							break;
						case "rrr_prelim_dec_until_date":
							// The prelim dec until date and time go through encodeMilliTime like
							// the dnd and action-until pairs, each gated by its own check.
							if (RRR.hasRrrPrelimDecUntilDate()) {
								date = (long) RRR.getRrrPrelimDecUntilDate();
								field.encodeMilliTime(txn, date);
							}
							break;
						case "rrr_prelim_dec_until_time":
							if (RRR.hasRrrPrelimDecUntilTime()) {
								time = (long) RRR.getRrrPrelimDecUntilTime();
								field.encodeMilliTime(txn, time);
							}
							break;
						case "rrr_prelim_dec_info":
							// This is the last RRR case. A layout field added to RRR needs a case
							// here, with its has-check and the encode method for its kind:
							// encodeText, encodeDouble or encodeMilliTime.
							if (RRR.hasRrrPrelimDecInfo()) {
								s = RRR.getRrrPrelimDecInfo();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			// The visitor only reads RRR, so the RRR segment has no variable data step after it.
			segment.visitFields(RRRgetter, txn);
		}

		// Z00 through Z15 share one field set: lookup key, persist indicator, variable data
		// length, content length, content id version and two cross-references, plus optional
		// variable data.
		if (null != txn.getSegment(SegmentType.Z00)) {
			// The Z00 layout is looked up only after the presence test passes, and its invariant
			// length is read again below to place the variable data.
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z00);
			// The visitor reads the Z00 instance field each time visitField runs, not a copy taken
			// here. This works because visitFields runs inside this call while the lock is held,
			// so no other call can replace Z00 in the meantime.
			final Field.Visitor Z00getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						// Lookup key, persist indicator, content id version and both
						// cross-references are text; only the two length fields go through
						// encodeDouble.
						case "z00_lookup_key":
							if (Z00.hasZ00LookupKey()) {
								s = Z00.getZ00LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z00_persist_ind":
							if (Z00.hasZ00PersistInd()) {
								s = Z00.getZ00PersistInd();
								field.encodeText(txn, s);
							}
							break;
						// The declared variable data length is only encoded as a field value. The
						// copy of the variable data below uses the content length, not this field.
						case "z00_variable_data_length":
							if (Z00.hasZ00VariableDataLength()) {
								value = Z00.getZ00VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z00_content_length":
							if (Z00.hasZ00ContentLength()) {
								// The content length is used twice. Here it is encoded as a field
								// value, only when set; below it limits how many variable data
								// bytes are copied, and there it is read without a has-check.
								value = Z00.getZ00ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z00_content_id_version":
							if (Z00.hasZ00ContentIdVersion()) {
								s = Z00.getZ00ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z00_xref_01":
							if (Z00.hasZ00Xref01()) {
								s = Z00.getZ00Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z00_xref_02":
							if (Z00.hasZ00Xref02()) {
								s = Z00.getZ00Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			// Fixed fields are encoded first. The variable data is then placed after the invariant
			// length, so it never overlaps a fixed field.
			segment.visitFields(Z00getter, txn);
			// Variable data goes after the fixed part; the segment buffer is grown if it is too short.
			if (Z00.hasZ00VariableData()) {
				// Variable data starts right after the segment's invariant (fixed) length, which
				// comes from the layout and not from the buffer.
				int hl = segment.getInvariantLength();
				// bs is the whole variable data. Both copies below start at its offset 0 and take
				// vdl bytes, so any data bytes past vdl are never written into the segment.
				ByteString bs = Z00.getZ00VariableData();
				// The content length is read without a has-check, so when it is unset its getter's
				// default value is used. It is cast to int before clamping.
				int vdl = variableDataLength(bs, (int)Z00.getZ00ContentLength());
				// The buffer is fetched after visitFields, so a grown copy carries whatever the
				// transaction holds once the fixed fields are encoded.
				byte[] buf = txn.getSegment(SegmentType.Z00);
				// bl is the length before any growth. It decides the branch and is not updated
				// afterwards.
				int bl = buf.length;
				// Compares against hl+vdl, the bytes the data needs after the fixed part. Since
				// vdl is never negative, a buffer shorter than hl always takes this branch.
				if (bl < hl+vdl) {
					// The new buffer is sized from the whole byte string, not from vdl, so it can
					// be longer than hl+vdl. Arrays.copyOf keeps the first bl bytes and zero-fills
					// the rest. Example: with hl 40, bl 40, content length 10 and 16 bytes of
					// data, vdl is 10 and the buffer becomes 56 bytes. Bytes 40..49 get data and
					// bytes 50..55 stay zero.
					buf = Arrays.copyOf(buf, hl+bs.size());
					// The copy fits because the new length hl+bs.size() is at least hl+vdl, since
					// vdl never exceeds bs.size(). Any old bytes from hl up to bl are all
					// overwritten, because this branch has bl below hl+vdl.
					bs.copyTo(buf, 0, hl, vdl);
					// The grown array is a new object, so it has to be stored back into txn.
					// Without addSegment the copied data would not reach the transaction.
					txn.addSegment(SegmentType.Z00, buf);
				} else {
					// This branch is reached only when bl >= hl+vdl, so bl-hl is never negative
					// here. The count is vdl, as in the grow branch. With hl 40, bl 60 and 16
					// bytes of data, only 10 are written when the content length is 10.
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block; only the segment type, field names and getters differ. A
		// change to one Z block normally belongs in all sixteen.
		if (null != txn.getSegment(SegmentType.Z01)) {
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z01);
			// Each block creates a new visitor object on every call and none is kept, so only the
			// instance fields carry anything from one call to the next.
			final Field.Visitor Z01getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z01_lookup_key":
							if (Z01.hasZ01LookupKey()) {
								s = Z01.getZ01LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z01_persist_ind":
							if (Z01.hasZ01PersistInd()) {
								s = Z01.getZ01PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z01_variable_data_length":
							if (Z01.hasZ01VariableDataLength()) {
								value = Z01.getZ01VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z01_content_length":
							if (Z01.hasZ01ContentLength()) {
								value = Z01.getZ01ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z01_content_id_version":
							if (Z01.hasZ01ContentIdVersion()) {
								s = Z01.getZ01ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z01_xref_01":
							if (Z01.hasZ01Xref01()) {
								s = Z01.getZ01Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z01_xref_02":
							if (Z01.hasZ01Xref02()) {
								s = Z01.getZ01Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			segment.visitFields(Z01getter, txn);
			// Same variable data placement as in Z00, with Z01's content length and data. The
			// buffer is grown only when it is shorter than the invariant length plus the clamped
			// length.
			if (Z01.hasZ01VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z01.getZ01VariableData();
				// Example: a content length of 100 with 16 bytes of data gives vdl 16, so only the
				// data present is copied and the larger declared length has no further effect on
				// the copy.
				int vdl = variableDataLength(bs, (int)Z01.getZ01ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z01);
				int bl = buf.length;
				// Example with an empty ByteString: hl 40, bl 20 and no data give vdl 0, yet 20 <
				// 40 still takes this branch. The buffer becomes 40 bytes, bytes 20 to 39 are
				// zero, nothing is copied, and the longer buffer is stored back.
				if (bl < hl+vdl) {
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z01, buf);
				} else {
					// Example: hl 40, bl 70, 16 bytes of data and content length 20 give vdl 16.
					// Since 70 is not below 56, bytes 40 to 55 receive the data, bytes 56 to 69
					// keep what they held, and the buffer is not shortened.
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block, for segment Z02.
		if (null != txn.getSegment(SegmentType.Z02)) {
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z02);
			final Field.Visitor Z02getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z02_lookup_key":
							if (Z02.hasZ02LookupKey()) {
								s = Z02.getZ02LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z02_persist_ind":
							if (Z02.hasZ02PersistInd()) {
								s = Z02.getZ02PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z02_variable_data_length":
							if (Z02.hasZ02VariableDataLength()) {
								value = Z02.getZ02VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z02_content_length":
							if (Z02.hasZ02ContentLength()) {
								value = Z02.getZ02ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z02_content_id_version":
							if (Z02.hasZ02ContentIdVersion()) {
								s = Z02.getZ02ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z02_xref_01":
							if (Z02.hasZ02Xref01()) {
								s = Z02.getZ02Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z02_xref_02":
							if (Z02.hasZ02Xref02()) {
								s = Z02.getZ02Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			segment.visitFields(Z02getter, txn);
			// The test is on the data itself, not on the content length. When the data is set but
			// the content length is 0, vdl is 0 and nothing is copied, though a buffer shorter
			// than hl is still padded to hl+bs.size().
			if (Z02.hasZ02VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z02.getZ02VariableData();
				int vdl = variableDataLength(bs, (int)Z02.getZ02ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z02);
				int bl = buf.length;
				// Example: hl 30, bl 30, 8 bytes of data and content length 8 give vdl 8. Since 30
				// < 38, the buffer grows to 38 and bytes 30 to 37 receive the whole data.
				if (bl < hl+vdl) {
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z02, buf);
				} else {
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block, for segment Z03.
		if (null != txn.getSegment(SegmentType.Z03)) {
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z03);
			final Field.Visitor Z03getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z03_lookup_key":
							if (Z03.hasZ03LookupKey()) {
								s = Z03.getZ03LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z03_persist_ind":
							if (Z03.hasZ03PersistInd()) {
								s = Z03.getZ03PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z03_variable_data_length":
							if (Z03.hasZ03VariableDataLength()) {
								value = Z03.getZ03VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z03_content_length":
							if (Z03.hasZ03ContentLength()) {
								value = Z03.getZ03ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z03_content_id_version":
							if (Z03.hasZ03ContentIdVersion()) {
								s = Z03.getZ03ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z03_xref_01":
							if (Z03.hasZ03Xref01()) {
								s = Z03.getZ03Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z03_xref_02":
							if (Z03.hasZ03Xref02()) {
								s = Z03.getZ03Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			segment.visitFields(Z03getter, txn);
			// When Z03 has no variable data, this step is skipped and the buffer keeps its length,
			// so any bytes past the fixed part stay as they were.
			if (Z03.hasZ03VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z03.getZ03VariableData();
				int vdl = variableDataLength(bs, (int)Z03.getZ03ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z03);
				int bl = buf.length;
				if (bl < hl+vdl) {
					// Example: hl 40, bl 50, 16 bytes of data and content length 16 give vdl 16,
					// and 50 < 56, so the buffer grows to 56. copyOf carries bytes 0 to 49, and
					// the copy then overwrites 40 to 55, so the old bytes 40 to 49 are replaced.
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z03, buf);
				} else {
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block, for segment Z04.
		if (null != txn.getSegment(SegmentType.Z04)) {
			// SegmentType.Z04 appears four times in this block: the presence test, the layout
			// lookup, the buffer fetch and the store. All four have to name the same segment, or
			// the block would mix one segment's layout with another's buffer.
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z04);
			final Field.Visitor Z04getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z04_lookup_key":
							if (Z04.hasZ04LookupKey()) {
								s = Z04.getZ04LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z04_persist_ind":
							if (Z04.hasZ04PersistInd()) {
								s = Z04.getZ04PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z04_variable_data_length":
							if (Z04.hasZ04VariableDataLength()) {
								value = Z04.getZ04VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z04_content_length":
							if (Z04.hasZ04ContentLength()) {
								value = Z04.getZ04ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z04_content_id_version":
							if (Z04.hasZ04ContentIdVersion()) {
								s = Z04.getZ04ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z04_xref_01":
							if (Z04.hasZ04Xref01()) {
								s = Z04.getZ04Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z04_xref_02":
							if (Z04.hasZ04Xref02()) {
								s = Z04.getZ04Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			segment.visitFields(Z04getter, txn);
			if (Z04.hasZ04VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z04.getZ04VariableData();
				int vdl = variableDataLength(bs, (int)Z04.getZ04ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z04);
				int bl = buf.length;
				if (bl < hl+vdl) {
					// Example: hl 40, bl 40, 40 bytes of data and content length 16 give vdl 16.
					// Since 40 < 56, the buffer grows to 80, sized by the data rather than by vdl;
					// bytes 40 to 55 get data and 56 to 79 stay zero.
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z04, buf);
				} else {
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block, for segment Z05.
		if (null != txn.getSegment(SegmentType.Z05)) {
			// Nothing in this block runs when txn holds no Z05 segment, even if the message
			// carries Z05 values. Those values are read into the Z05 field and then ignored, and
			// no Z05 segment is added.
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z05);
			final Field.Visitor Z05getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z05_lookup_key":
							if (Z05.hasZ05LookupKey()) {
								s = Z05.getZ05LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z05_persist_ind":
							if (Z05.hasZ05PersistInd()) {
								s = Z05.getZ05PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z05_variable_data_length":
							if (Z05.hasZ05VariableDataLength()) {
								value = Z05.getZ05VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z05_content_length":
							if (Z05.hasZ05ContentLength()) {
								value = Z05.getZ05ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z05_content_id_version":
							if (Z05.hasZ05ContentIdVersion()) {
								s = Z05.getZ05ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z05_xref_01":
							if (Z05.hasZ05Xref01()) {
								s = Z05.getZ05Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z05_xref_02":
							if (Z05.hasZ05Xref02()) {
								s = Z05.getZ05Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			segment.visitFields(Z05getter, txn);
			if (Z05.hasZ05VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z05.getZ05VariableData();
				// vdl is smaller than bs.size() only when the content length is below the data
				// size, and it is never larger than bs.size().
				int vdl = variableDataLength(bs, (int)Z05.getZ05ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z05);
				int bl = buf.length;
				if (bl < hl+vdl) {
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z05, buf);
				} else {
					// In this branch buf is not reassigned and keeps its length, and no addSegment
					// call is made.
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block, for segment Z06.
		if (null != txn.getSegment(SegmentType.Z06)) {
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z06);
			// The switch lists seven names, each prefixed z06_, so a layout field spelled with
			// another segment's prefix matches nothing here.
			final Field.Visitor Z06getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z06_lookup_key":
							if (Z06.hasZ06LookupKey()) {
								s = Z06.getZ06LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z06_persist_ind":
							if (Z06.hasZ06PersistInd()) {
								s = Z06.getZ06PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z06_variable_data_length":
							if (Z06.hasZ06VariableDataLength()) {
								value = Z06.getZ06VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z06_content_length":
							if (Z06.hasZ06ContentLength()) {
								value = Z06.getZ06ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z06_content_id_version":
							if (Z06.hasZ06ContentIdVersion()) {
								s = Z06.getZ06ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z06_xref_01":
							if (Z06.hasZ06Xref01()) {
								s = Z06.getZ06Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z06_xref_02":
							if (Z06.hasZ06Xref02()) {
								s = Z06.getZ06Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			segment.visitFields(Z06getter, txn);
			if (Z06.hasZ06VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z06.getZ06VariableData();
				// The cast to int comes before clamping, so variableDataLength compares the int
				// value, whatever type the getter returns.
				int vdl = variableDataLength(bs, (int)Z06.getZ06ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z06);
				int bl = buf.length;
				// Example: hl 40, bl 45, 16 bytes of data and content length 10 give vdl 10. Since
				// 45 < 50, the buffer becomes 56 bytes; 40 to 49 receive data and 50 to 55 are
				// zero.
				if (bl < hl+vdl) {
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z06, buf);
				} else {
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block, for segment Z07.
		if (null != txn.getSegment(SegmentType.Z07)) {
			// The blocks do not depend on each other: a missing Z06 segment skips only that block,
			// and Z07 is still handled here.
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z07);
			final Field.Visitor Z07getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z07_lookup_key":
							if (Z07.hasZ07LookupKey()) {
								s = Z07.getZ07LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z07_persist_ind":
							if (Z07.hasZ07PersistInd()) {
								s = Z07.getZ07PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z07_variable_data_length":
							if (Z07.hasZ07VariableDataLength()) {
								value = Z07.getZ07VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z07_content_length":
							if (Z07.hasZ07ContentLength()) {
								value = Z07.getZ07ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z07_content_id_version":
							if (Z07.hasZ07ContentIdVersion()) {
								s = Z07.getZ07ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z07_xref_01":
							if (Z07.hasZ07Xref01()) {
								s = Z07.getZ07Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z07_xref_02":
							if (Z07.hasZ07Xref02()) {
								s = Z07.getZ07Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			segment.visitFields(Z07getter, txn);
			if (Z07.hasZ07VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z07.getZ07VariableData();
				int vdl = variableDataLength(bs, (int)Z07.getZ07ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z07);
				int bl = buf.length;
				// Example: hl 40, bl 56, 16 bytes of data and content length 16 give vdl 16. Since
				// 56 is not below 56, the else branch fills bytes 40 to 55, exactly to the end of
				// the buffer.
				if (bl < hl+vdl) {
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z07, buf);
				} else {
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block, for segment Z08.
		if (null != txn.getSegment(SegmentType.Z08)) {
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z08);
			// The visitor only reads Z08, and no code in this method writes any Z field after the
			// assignments at the top, so Z08 holds the same message for the visitor and for the
			// variable data step.
			final Field.Visitor Z08getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z08_lookup_key":
							if (Z08.hasZ08LookupKey()) {
								s = Z08.getZ08LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z08_persist_ind":
							if (Z08.hasZ08PersistInd()) {
								s = Z08.getZ08PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z08_variable_data_length":
							if (Z08.hasZ08VariableDataLength()) {
								value = Z08.getZ08VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z08_content_length":
							if (Z08.hasZ08ContentLength()) {
								value = Z08.getZ08ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z08_content_id_version":
							if (Z08.hasZ08ContentIdVersion()) {
								s = Z08.getZ08ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z08_xref_01":
							if (Z08.hasZ08Xref01()) {
								s = Z08.getZ08Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z08_xref_02":
							if (Z08.hasZ08Xref02()) {
								s = Z08.getZ08Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			segment.visitFields(Z08getter, txn);
			// If an encode call in the visitor throws, this check is never reached. Z08 then keeps
			// its old variable data, and the blocks after it do not run.
			if (Z08.hasZ08VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z08.getZ08VariableData();
				int vdl = variableDataLength(bs, (int)Z08.getZ08ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z08);
				int bl = buf.length;
				if (bl < hl+vdl) {
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z08, buf);
				} else {
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block, for segment Z09.
		if (null != txn.getSegment(SegmentType.Z09)) {
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z09);
			final Field.Visitor Z09getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z09_lookup_key":
							if (Z09.hasZ09LookupKey()) {
								s = Z09.getZ09LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z09_persist_ind":
							if (Z09.hasZ09PersistInd()) {
								s = Z09.getZ09PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z09_variable_data_length":
							if (Z09.hasZ09VariableDataLength()) {
								value = Z09.getZ09VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z09_content_length":
							if (Z09.hasZ09ContentLength()) {
								value = Z09.getZ09ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z09_content_id_version":
							if (Z09.hasZ09ContentIdVersion()) {
								s = Z09.getZ09ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z09_xref_01":
							if (Z09.hasZ09Xref01()) {
								s = Z09.getZ09Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z09_xref_02":
							if (Z09.hasZ09Xref02()) {
								s = Z09.getZ09Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			segment.visitFields(Z09getter, txn);
			if (Z09.hasZ09VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z09.getZ09VariableData();
				int vdl = variableDataLength(bs, (int)Z09.getZ09ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z09);
				int bl = buf.length;
				if (bl < hl+vdl) {
					// The grown length uses bs.size(). With hl 40, bl 30, 4 bytes of data and
					// content length 2, vdl is 2 and 30 < 42, so the buffer becomes 44 bytes: 30
					// to 39 zero, 40 to 41 data, and 42 to 43 zero.
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z09, buf);
				} else {
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block, for segment Z10.
		if (null != txn.getSegment(SegmentType.Z10)) {
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z10);
			final Field.Visitor Z10getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z10_lookup_key":
							if (Z10.hasZ10LookupKey()) {
								s = Z10.getZ10LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z10_persist_ind":
							if (Z10.hasZ10PersistInd()) {
								s = Z10.getZ10PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z10_variable_data_length":
							if (Z10.hasZ10VariableDataLength()) {
								value = Z10.getZ10VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z10_content_length":
							if (Z10.hasZ10ContentLength()) {
								value = Z10.getZ10ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z10_content_id_version":
							if (Z10.hasZ10ContentIdVersion()) {
								s = Z10.getZ10ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z10_xref_01":
							if (Z10.hasZ10Xref01()) {
								s = Z10.getZ10Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z10_xref_02":
							if (Z10.hasZ10Xref02()) {
								s = Z10.getZ10Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			segment.visitFields(Z10getter, txn);
			if (Z10.hasZ10VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z10.getZ10VariableData();
				int vdl = variableDataLength(bs, (int)Z10.getZ10ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z10);
				int bl = buf.length;
				if (bl < hl+vdl) {
					// Example: hl 40, bl 100, 80 bytes of data and content length 80 give vdl 80.
					// Since 100 < 120, the buffer grows to 120 and all 80 bytes land at 40 to 119.
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z10, buf);
				} else {
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block, for segment Z11.
		if (null != txn.getSegment(SegmentType.Z11)) {
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z11);
			final Field.Visitor Z11getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z11_lookup_key":
							if (Z11.hasZ11LookupKey()) {
								s = Z11.getZ11LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z11_persist_ind":
							if (Z11.hasZ11PersistInd()) {
								s = Z11.getZ11PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z11_variable_data_length":
							if (Z11.hasZ11VariableDataLength()) {
								value = Z11.getZ11VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z11_content_length":
							if (Z11.hasZ11ContentLength()) {
								value = Z11.getZ11ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z11_content_id_version":
							if (Z11.hasZ11ContentIdVersion()) {
								s = Z11.getZ11ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z11_xref_01":
							if (Z11.hasZ11Xref01()) {
								s = Z11.getZ11Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z11_xref_02":
							if (Z11.hasZ11Xref02()) {
								s = Z11.getZ11Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			// After visitFields, the only further change to Z11 in this call is the variable data
			// step; no later block uses SegmentType.Z11.
			segment.visitFields(Z11getter, txn);
			if (Z11.hasZ11VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z11.getZ11VariableData();
				int vdl = variableDataLength(bs, (int)Z11.getZ11ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z11);
				int bl = buf.length;
				if (bl < hl+vdl) {
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z11, buf);
				} else {
					// Example: hl 24, bl 40, 12 bytes of data and content length 5 give vdl 5.
					// Since 40 is not below 29, bytes 24 to 28 get data and 29 to 39 keep their
					// old values.
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block, for segment Z12.
		if (null != txn.getSegment(SegmentType.Z12)) {
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z12);
			// The visitor is built even when the message has no Z12 values. With a default Z12,
			// every has-check fails and the visitor writes nothing.
			final Field.Visitor Z12getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z12_lookup_key":
							if (Z12.hasZ12LookupKey()) {
								s = Z12.getZ12LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z12_persist_ind":
							if (Z12.hasZ12PersistInd()) {
								s = Z12.getZ12PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z12_variable_data_length":
							if (Z12.hasZ12VariableDataLength()) {
								value = Z12.getZ12VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z12_content_length":
							if (Z12.hasZ12ContentLength()) {
								value = Z12.getZ12ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z12_content_id_version":
							if (Z12.hasZ12ContentIdVersion()) {
								s = Z12.getZ12ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z12_xref_01":
							if (Z12.hasZ12Xref01()) {
								s = Z12.getZ12Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z12_xref_02":
							if (Z12.hasZ12Xref02()) {
								s = Z12.getZ12Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			segment.visitFields(Z12getter, txn);
			if (Z12.hasZ12VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z12.getZ12VariableData();
				int vdl = variableDataLength(bs, (int)Z12.getZ12ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z12);
				int bl = buf.length;
				if (bl < hl+vdl) {
					// Example: hl 24, bl 10, 12 bytes of data and content length 5 give vdl 5.
					// Since 10 < 29, the buffer grows to 36; bytes 10 to 23 and 29 to 35 are zero,
					// and 24 to 28 hold data.
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z12, buf);
				} else {
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block, for segment Z13.
		if (null != txn.getSegment(SegmentType.Z13)) {
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z13);
			final Field.Visitor Z13getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z13_lookup_key":
							if (Z13.hasZ13LookupKey()) {
								s = Z13.getZ13LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z13_persist_ind":
							if (Z13.hasZ13PersistInd()) {
								s = Z13.getZ13PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z13_variable_data_length":
							if (Z13.hasZ13VariableDataLength()) {
								value = Z13.getZ13VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z13_content_length":
							if (Z13.hasZ13ContentLength()) {
								value = Z13.getZ13ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z13_content_id_version":
							if (Z13.hasZ13ContentIdVersion()) {
								s = Z13.getZ13ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z13_xref_01":
							if (Z13.hasZ13Xref01()) {
								s = Z13.getZ13Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z13_xref_02":
							if (Z13.hasZ13Xref02()) {
								s = Z13.getZ13Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			segment.visitFields(Z13getter, txn);
			// Variable data is the last thing written for Z13, and a Z13 segment stored back by
			// addSegment is not read again later in this call.
			if (Z13.hasZ13VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z13.getZ13VariableData();
				// Example: a content length of 16 with 16 bytes of data gives vdl 16, so the clamp
				// changes nothing when the two agree.
				int vdl = variableDataLength(bs, (int)Z13.getZ13ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z13);
				int bl = buf.length;
				if (bl < hl+vdl) {
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z13, buf);
				} else {
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block, for segment Z14.
		if (null != txn.getSegment(SegmentType.Z14)) {
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z14);
			// The content length field written by this visitor can differ from the number of bytes
			// copied below. With content length 100 and 16 bytes of data, the field receives 100
			// while vdl is 16.
			final Field.Visitor Z14getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z14_lookup_key":
							if (Z14.hasZ14LookupKey()) {
								s = Z14.getZ14LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z14_persist_ind":
							if (Z14.hasZ14PersistInd()) {
								s = Z14.getZ14PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z14_variable_data_length":
							if (Z14.hasZ14VariableDataLength()) {
								value = Z14.getZ14VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z14_content_length":
							if (Z14.hasZ14ContentLength()) {
								value = Z14.getZ14ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z14_content_id_version":
							if (Z14.hasZ14ContentIdVersion()) {
								s = Z14.getZ14ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z14_xref_01":
							if (Z14.hasZ14Xref01()) {
								s = Z14.getZ14Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z14_xref_02":
							if (Z14.hasZ14Xref02()) {
								s = Z14.getZ14Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			segment.visitFields(Z14getter, txn);
			if (Z14.hasZ14VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z14.getZ14VariableData();
				int vdl = variableDataLength(bs, (int)Z14.getZ14ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z14);
				int bl = buf.length;
				if (bl < hl+vdl) {
					// Example: hl 60, bl 0, 4 bytes of data and content length 4 give vdl 4. Since
					// 0 < 64, the buffer becomes 64 bytes; copyOf supplies zeros for the whole
					// fixed part, and the data fills 60 to 63.
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z14, buf);
				} else {
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

		// Same steps as the Z00 block, for segment Z15.
		if (null != txn.getSegment(SegmentType.Z15)) {
			// Z15 is the last segment handled, and after this block the method returns with no
			// further steps.
			final Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z15);
			final Field.Visitor Z15getter = new Field.Visitor() {

				@Override
				public void visitField(final Field field, final Transaction txn) {
					String s = new String();
					double value;

					switch (field.name) {

						case "z15_lookup_key":
							if (Z15.hasZ15LookupKey()) {
								s = Z15.getZ15LookupKey();
								field.encodeText(txn, s);
							}
							break;
						case "z15_persist_ind":
							if (Z15.hasZ15PersistInd()) {
								s = Z15.getZ15PersistInd();
								field.encodeText(txn, s);
							}
							break;
						case "z15_variable_data_length":
							if (Z15.hasZ15VariableDataLength()) {
								value = Z15.getZ15VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z15_content_length":
							if (Z15.hasZ15ContentLength()) {
								value = Z15.getZ15ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z15_content_id_version":
							if (Z15.hasZ15ContentIdVersion()) {
								s = Z15.getZ15ContentIdVersion();
								field.encodeText(txn, s);
							}
							break;
						case "z15_xref_01":
							if (Z15.hasZ15Xref01()) {
								s = Z15.getZ15Xref01();
								field.encodeText(txn, s);
							}
							break;
						case "z15_xref_02":
							if (Z15.hasZ15Xref02()) {
								s = Z15.getZ15Xref02();
								field.encodeText(txn, s);
							}
							break;

					}
				}
			};
			segment.visitFields(Z15getter, txn);
			// If the data field is unset, the buffer is left as visitFields left it, even when the
			// content length is set.
			if (Z15.hasZ15VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z15.getZ15VariableData();
				int vdl = variableDataLength(bs, (int)Z15.getZ15ContentLength());
				byte[] buf = txn.getSegment(SegmentType.Z15);
				int bl = buf.length;
				if (bl < hl+vdl) {
					buf = Arrays.copyOf(buf, hl+bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z15, buf);
				} else {
					// Example: hl 40, bl 60, 20 bytes of data and content length 20 give vdl 20.
					// Since 60 is not below 60, bytes 40 to 59 receive all the data and the buffer
					// stays 60 bytes.
					bs.copyTo(buf, 0, hl, vdl);
				}
			}
		}

	}
}
