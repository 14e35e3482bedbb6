/*
 * Copies values from a serialized protobuf transaction message into the fixed-layout segments of a
 * Transaction object. getProtobufVals parses the bytes and keeps the RRR and Z00 to Z15
 * sub-messages in instance fields. For each of those segment types that the transaction already
 * holds, it walks the segment's field list with an anonymous Field.Visitor, which matches each
 * field by name and encodes only the protobuf values that are set. Each Z segment then also
 * receives a raw variable-data block after its fixed part, and the segment array is enlarged when
 * it is too short. Date fields are converted from day counts relative to an epoch the constructor
 * computes once per instance, and the method is synchronized because every call overwrites the
 * shared sub-message fields.
 */
package com.ralnoro.finance.fraud.transaction.protobuf.msgapi;

import com.google.protobuf.ByteString;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * One instance can serve many calls. Between calls it keeps only the epoch offset and the
 * sub-messages of the most recent call, and each call replaces those sub-messages as a whole at
 * its start.
 */
public class ProtobufJavaGetter {

	/**
	 * Sub-message of the latest parsed transaction. The RRR visitor reads this field rather than a
	 * local, so it must be assigned before that visitor runs.
	 */
	private TransactionProtos.RRR RRR;
	/**
	 * Z00 through Z15 hold the matching sub-messages of the latest call in the same way. Each one
	 * is read only by its own segment's visitor and variable-data copy.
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
	/**
	 * Milliseconds from the Java epoch to local midnight of the day parsed in the constructor; it
	 * is negative because that day comes earlier. It is added to every converted day count. It
	 * stays 0 if the parse fails, and date fields would then count from the Java epoch instead.
	 */
	private long sasEpochTime;
	/**
	 * 86,400,000 milliseconds per day. The product is formed in int arithmetic but fits below
	 * Integer.MAX_VALUE (2,147,483,647), and multiplying a long day count by it keeps each date
	 * result in long.
	 */
	private final long millsecDay = 1000 * 60 * 60 * 24;
	
	/**
	 * Computes sasEpochTime once, so the per-field date conversion needs only a multiply and an
	 * add.
	 */
	public ProtobufJavaGetter() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// date format = yyyyMMdd
		try{
			// SimpleDateFormat parses in the JVM's default time zone, so the stored offset is
			// local midnight of that day. Processes running in different zones get different
			// sasEpochTime values, and every converted date shifts by the zone difference.
			Date sasEpoch = sdf.parse("19600101");
			sasEpochTime =  sasEpoch.getTime();
			
		}catch(Exception e) {
			// A parse failure is only printed. Construction still succeeds, with sasEpochTime left
			// at 0.
			e.printStackTrace();
		}
	}

	/**
	 * Fills txn's existing segments from the protobuf bytes in trxdata. A segment that txn does
	 * not already hold is skipped, even when the message carries its data. Within a held segment,
	 * a field is written only when the protobuf reports it as set, so unset fields keep whatever
	 * bytes the segment already had. Segments are handled in a fixed order: RRR, then Z00 up to
	 * Z15.
	 */
	public synchronized void getProtobufVals(Transaction txn,byte[] trxdata) throws IOException{
		
		// Parsing happens before any field is touched. Malformed bytes therefore throw an
		// IOException (protobuf's InvalidProtocolBufferException is one) and leave txn unchanged.
		TransactionProtos.Transaction trans = TransactionProtos.Transaction.parseFrom(trxdata);
		// One builder is shared by every visitor created in this call. Each visit clears it first,
		// so text from one field never carries into the next.
		StringBuilder sb = new StringBuilder();
		
		// Protobuf getters for singular sub-messages return a default instance, not null, when the
		// sub-message is absent. The visitors can therefore call has-methods on these fields
		// without null checks, and an absent sub-message simply reports all its fields as unset.
		RRR = trans.getRrr();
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

		
		// txn.getSegment returns the segment's byte array, or null when the transaction has none.
		// Only segments already present are filled, so this method never creates an RRR segment.
		if(null !=  txn.getSegment(SegmentType.RRR)) {
			// The layout Segment comes from the transaction's message API encoding and names the
			// fields. The bytes themselves stay in txn and are written through the Field encode
			// calls.
			Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.RRR);
			
			// Anonymous visitor that visitFields calls for the fields of the RRR layout. It
			// captures sb and reads the RRR instance field when each field is visited.
			Field.Visitor RRRgetter = new Field.Visitor() {
				
				// The txn parameter shadows the method's txn. visitFields is handed the method's
				// txn, and every encode here uses the txn passed back in.
				@Override
				public void visitField(Field field, Transaction txn) {

					// Without this reset, a text field would be encoded with the previous field's
					// text still in front of it; for example, a service value would be followed
					// directly by the package id.
					sb.setLength(0);

					// Dispatch is by exact field name. A layout field whose name has no case here
					// falls to default and is left untouched.
					switch (field.name) {

					case "rrr_service":
						// The has-check turns an absent value into a no-op, so the protobuf
						// default (empty text or zero) is never written over the segment's
						// existing content.
						if (RRR.hasRrrService()) {
							// append converts whatever type the getter returns into its String
							// form before encodeText writes it.
							sb.append(RRR.getRrrService());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_model_package_id":
						if (RRR.hasRrrModelPackageId()) {
							sb.append(RRR.getRrrModelPackageId());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_release_version":
						if (RRR.hasRrrReleaseVersion()) {
							sb.append(RRR.getRrrReleaseVersion());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_model_id_1":
						if (RRR.hasRrrModelId1()) {
							sb.append(RRR.getRrrModelId1());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_model_version_1":
						if (RRR.hasRrrModelVersion1()) {
							sb.append(RRR.getRrrModelVersion1());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_score_1":
						if (RRR.hasRrrScore1()) {
							// Scores are written as numbers with encodeDouble rather than as text.
							// The local double holds the getter's value, widened if the getter
							// returns a narrower numeric type.
							double value = RRR.getRrrScore1();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_sup_score_1":
						if (RRR.hasRrrSupScore1()) {
							double value = RRR.getRrrSupScore1();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_model_trace_1":
						if (RRR.hasRrrModelTrace1()) {
							sb.append(RRR.getRrrModelTrace1());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_risk_reason1_1":
						if (RRR.hasRrrRiskReason11()) {
							// The reason fields for each of the four model slots follow the same
							// double path. The suffixes pick reason and slot; for example,
							// rrr_risk_reason2_3 reads the second risk reason of slot 3 through
							// getRrrRiskReason23.
							double value = RRR.getRrrRiskReason11();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_risk_reason2_1":
						if (RRR.hasRrrRiskReason21()) {
							double value = RRR.getRrrRiskReason21();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_risk_reason3_1":
						if (RRR.hasRrrRiskReason31()) {
							double value = RRR.getRrrRiskReason31();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_oper_reason1_1":
						if (RRR.hasRrrOperReason11()) {
							double value = RRR.getRrrOperReason11();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_oper_reason2_1":
						if (RRR.hasRrrOperReason21()) {
							double value = RRR.getRrrOperReason21();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_oper_reason3_1":
						if (RRR.hasRrrOperReason31()) {
							double value = RRR.getRrrOperReason31();
							field.encodeDouble(txn, value);
						}
						break;
					// Slot 2 repeats the slot-1 cases field for field with its own getters, and
					// slots 3 and 4 do the same. A new per-slot field therefore needs a case in
					// each of the four slot groups.
					case "rrr_model_id_2":
						if (RRR.hasRrrModelId2()) {
							sb.append(RRR.getRrrModelId2());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_model_version_2":
						if (RRR.hasRrrModelVersion2()) {
							sb.append(RRR.getRrrModelVersion2());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_score_2":
						if (RRR.hasRrrScore2()) {
							double value = RRR.getRrrScore2();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_sup_score_2":
						if (RRR.hasRrrSupScore2()) {
							double value = RRR.getRrrSupScore2();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_model_trace_2":
						if (RRR.hasRrrModelTrace2()) {
							sb.append(RRR.getRrrModelTrace2());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_risk_reason1_2":
						if (RRR.hasRrrRiskReason12()) {
							double value = RRR.getRrrRiskReason12();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_risk_reason2_2":
						if (RRR.hasRrrRiskReason22()) {
							double value = RRR.getRrrRiskReason22();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_risk_reason3_2":
						if (RRR.hasRrrRiskReason32()) {
							double value = RRR.getRrrRiskReason32();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_oper_reason1_2":
						if (RRR.hasRrrOperReason12()) {
							double value = RRR.getRrrOperReason12();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_oper_reason2_2":
						if (RRR.hasRrrOperReason22()) {
							double value = RRR.getRrrOperReason22();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_oper_reason3_2":
						if (RRR.hasRrrOperReason32()) {
							double value = RRR.getRrrOperReason32();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_model_id_3":
						if (RRR.hasRrrModelId3()) {
							sb.append(RRR.getRrrModelId3());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_model_version_3":
						if (RRR.hasRrrModelVersion3()) {
							sb.append(RRR.getRrrModelVersion3());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_score_3":
						if (RRR.hasRrrScore3()) {
							double value = RRR.getRrrScore3();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_sup_score_3":
						if (RRR.hasRrrSupScore3()) {
							double value = RRR.getRrrSupScore3();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_model_trace_3":
						if (RRR.hasRrrModelTrace3()) {
							sb.append(RRR.getRrrModelTrace3());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_risk_reason1_3":
						if (RRR.hasRrrRiskReason13()) {
							double value = RRR.getRrrRiskReason13();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_risk_reason2_3":
						if (RRR.hasRrrRiskReason23()) {
							double value = RRR.getRrrRiskReason23();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_risk_reason3_3":
						if (RRR.hasRrrRiskReason33()) {
							double value = RRR.getRrrRiskReason33();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_oper_reason1_3":
						if (RRR.hasRrrOperReason13()) {
							double value = RRR.getRrrOperReason13();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_oper_reason2_3":
						if (RRR.hasRrrOperReason23()) {
							double value = RRR.getRrrOperReason23();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_oper_reason3_3":
						if (RRR.hasRrrOperReason33()) {
							double value = RRR.getRrrOperReason33();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_model_id_4":
						if (RRR.hasRrrModelId4()) {
							sb.append(RRR.getRrrModelId4());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_model_version_4":
						if (RRR.hasRrrModelVersion4()) {
							sb.append(RRR.getRrrModelVersion4());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_score_4":
						if (RRR.hasRrrScore4()) {
							double value = RRR.getRrrScore4();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_sup_score_4":
						if (RRR.hasRrrSupScore4()) {
							double value = RRR.getRrrSupScore4();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_model_trace_4":
						if (RRR.hasRrrModelTrace4()) {
							sb.append(RRR.getRrrModelTrace4());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_risk_reason1_4":
						if (RRR.hasRrrRiskReason14()) {
							double value = RRR.getRrrRiskReason14();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_risk_reason2_4":
						if (RRR.hasRrrRiskReason24()) {
							double value = RRR.getRrrRiskReason24();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_risk_reason3_4":
						if (RRR.hasRrrRiskReason34()) {
							double value = RRR.getRrrRiskReason34();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_oper_reason1_4":
						if (RRR.hasRrrOperReason14()) {
							double value = RRR.getRrrOperReason14();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_oper_reason2_4":
						if (RRR.hasRrrOperReason24()) {
							double value = RRR.getRrrOperReason24();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_oper_reason3_4":
						if (RRR.hasRrrOperReason34()) {
							double value = RRR.getRrrOperReason34();
							field.encodeDouble(txn, value);
						}
						break;
					case "rrr_prelim_dec_code":
						if (RRR.hasRrrPrelimDecCode()) {
							sb.append(RRR.getRrrPrelimDecCode());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_action_info":
						if (RRR.hasRrrActionInfo()) {
							sb.append(RRR.getRrrActionInfo());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_dnd_date":
						if (RRR.hasRrrDndDate()) {
							// The value is a day count from the constructor's epoch. Multiplying
							// it by millsecDay in long and adding sasEpochTime gives Java epoch
							// milliseconds. For example, a count of 1 gives 86,400,000 +
							// sasEpochTime, which is local midnight one day after the epoch, and a
							// count of 0 gives sasEpochTime itself.
							long date = ((long)RRR.getRrrDndDate() * millsecDay);
								date += sasEpochTime;
								// encodeMilliTime receives full Java epoch milliseconds here. The
								// time fields below pass bare milliseconds with no date part, and
								// the same encoder handles both.
								field.encodeMilliTime(txn, date);
						}
						break;
					case "rrr_dnd_time":
						if (RRR.hasRrrDndTime()) {
							// Time fields are scaled from seconds to milliseconds with no epoch
							// added, so they are offsets rather than absolute instants: 3,600
							// becomes 3,600,000 and 86,399 becomes 86,399,000. The cast happens
							// before the multiply, so any fractional part is dropped first.
							long time = (long)RRR.getRrrDndTime() * 1000;
							field.encodeMilliTime(txn, time);
						}
						break;
					case "rrr_action_until_date":
						if (RRR.hasRrrActionUntilDate()) {
							// Same day-count conversion as rrr_dnd_date. This date and
							// rrr_action_until_time are encoded as two separate fields and are
							// never combined into one instant here.
							long date = ((long)RRR.getRrrActionUntilDate() * millsecDay);
								date += sasEpochTime;
								field.encodeMilliTime(txn, date);
						}
						break;
					case "rrr_action_until_time":
						if (RRR.hasRrrActionUntilTime()) {
							long time = (long)RRR.getRrrActionUntilTime() * 1000;
								field.encodeMilliTime(txn, time);
						}
						break;
					case "rrr_count":
						if (RRR.hasRrrCount()) {
							// rrr_count is written as text, so a numeric value reaches the segment
							// as its decimal digits rather than through encodeDouble.
							sb.append(RRR.getRrrCount());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_action_code":
						if (RRR.hasRrrActionCode()) {
							sb.append(RRR.getRrrActionCode());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_script_1":
						if (RRR.hasRrrScript1()) {
							sb.append(RRR.getRrrScript1());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_script_2":
						if (RRR.hasRrrScript2()) {
							sb.append(RRR.getRrrScript2());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_script_3":
						if (RRR.hasRrrScript3()) {
							sb.append(RRR.getRrrScript3());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_script_4":
						if (RRR.hasRrrScript4()) {
							sb.append(RRR.getRrrScript4());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_unused":
						if (RRR.hasRrrUnused()) {
							sb.append(RRR.getRrrUnused());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_sys_rtn_code":
						if (RRR.hasRrrSysRtnCode()) {
							sb.append(RRR.getRrrSysRtnCode());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_sys_err_code":
						if (RRR.hasRrrSysErrCode()) {
							sb.append(RRR.getRrrSysErrCode());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_sys_err_info1":
						if (RRR.hasRrrSysErrInfo1()) {
							sb.append(RRR.getRrrSysErrInfo1());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_sys_err_info2":
						if (RRR.hasRrrSysErrInfo2()) {
							sb.append(RRR.getRrrSysErrInfo2());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_mod_rtn_code":
						if (RRR.hasRrrModRtnCode()) {
							sb.append(RRR.getRrrModRtnCode());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_mod_err_code":
						if (RRR.hasRrrModErrCode()) {
							sb.append(RRR.getRrrModErrCode());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_mod_err_info1":
						if (RRR.hasRrrModErrInfo1()) {
							sb.append(RRR.getRrrModErrInfo1());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_mod_err_info2":
						if (RRR.hasRrrModErrInfo2()) {
							sb.append(RRR.getRrrModErrInfo2());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_process_ind":
						if (RRR.hasRrrProcessInd()) {
							sb.append(RRR.getRrrProcessInd());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_prelim_dec_until_date":
						if (RRR.hasRrrPrelimDecUntilDate()) {
							// Third date field using the same conversion. Nothing here checks the
							// range, so a negative count yields an instant before the
							// constructor's epoch.
							long date = ((long)RRR.getRrrPrelimDecUntilDate() * millsecDay);
								date += sasEpochTime;
								field.encodeMilliTime(txn, date);
						}
						break;
					case "rrr_prelim_dec_until_time":
						if (RRR.hasRrrPrelimDecUntilTime()) {
							long time = (long)RRR.getRrrPrelimDecUntilTime() * 1000;
								field.encodeMilliTime(txn, time);
						}
						break;
					case "rrr_prelim_dec_info":
						if (RRR.hasRrrPrelimDecInfo()) {
							sb.append(RRR.getRrrPrelimDecInfo());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_mod_rtn_code_2":
						if (RRR.hasRrrModRtnCode2()) {
							sb.append(RRR.getRrrModRtnCode2());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_mod_rtn_code_3":
						if (RRR.hasRrrModRtnCode3()) {
							sb.append(RRR.getRrrModRtnCode3());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_mod_rtn_code_4":
						if (RRR.hasRrrModRtnCode4()) {
							sb.append(RRR.getRrrModRtnCode4());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_mod_err_code_2":
						if (RRR.hasRrrModErrCode2()) {
							sb.append(RRR.getRrrModErrCode2());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_mod_err_code_3":
						if (RRR.hasRrrModErrCode3()) {
							sb.append(RRR.getRrrModErrCode3());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_mod_err_code_4":
						if (RRR.hasRrrModErrCode4()) {
							sb.append(RRR.getRrrModErrCode4());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_model_score_1":
						if (RRR.hasRrrModelScore1()) {
							// rrr_score_1 to rrr_score_4 go through encodeDouble, but the
							// rrr_model_score fields are written as text, so the two score
							// families take different encode paths.
							sb.append(RRR.getRrrModelScore1());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_model_score_2":
						if (RRR.hasRrrModelScore2()) {
							sb.append(RRR.getRrrModelScore2());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_model_score_3":
						if (RRR.hasRrrModelScore3()) {
							sb.append(RRR.getRrrModelScore3());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "rrr_model_score_4":
						if (RRR.hasRrrModelScore4()) {
							sb.append(RRR.getRrrModelScore4());
							field.encodeText(txn, sb.toString());
						}
						break;
					// A layout field with no matching case is skipped without error, and a
					// protobuf field with no case is never read.
					default:
						break;

					}
				}
			};
			// Runs the visitor over the RRR layout against txn, and every RRR write happens inside
			// this call. Unlike the Z blocks, RRR has no variable-data step.
			segment.visitFields(RRRgetter, txn);

		}
		
		// Z00 to Z15 share one shape. Each fills the same seven named fields with a
		// segment-specific prefix, then copies a raw variable-data block into the bytes after the
		// fixed part.
		if(null !=  txn.getSegment(SegmentType.Z00)) {
			Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z00);

			Field.Visitor Z00getter = new Field.Visitor() {

				@Override
				public void visitField(Field field, Transaction txn) {

					sb.setLength(0);

					switch (field.name) {

					// Lookup key, persist indicator, content id version and the two xref fields
					// are text, while the two length fields are numeric.
					case "z00_lookup_key":
						if (Z00.hasZ00LookupKey()) {
							sb.append(Z00.getZ00LookupKey());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "z00_persist_ind":
						if (Z00.hasZ00PersistInd()) {
							sb.append(Z00.getZ00PersistInd());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "z00_variable_data_length":
						if (Z00.hasZ00VariableDataLength()) {
							// This value is only written to its field and plays no part in the
							// variable-data copy below, which uses z00_content_length instead.
							double value = Z00.getZ00VariableDataLength();
							field.encodeDouble(txn, value);
						}
						break;
					case "z00_content_length":
						if (Z00.hasZ00ContentLength()) {
							// The same content length is read again after visiting, to bound how
							// many variable-data bytes are copied when the segment has to grow.
							double value = Z00.getZ00ContentLength();
							field.encodeDouble(txn, value);
						}
						break;
					case "z00_content_id_version":
						if (Z00.hasZ00ContentIdVersion()) {
							sb.append(Z00.getZ00ContentIdVersion());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "z00_xref_01":
						if (Z00.hasZ00Xref01()) {
							sb.append(Z00.getZ00Xref01());
							field.encodeText(txn, sb.toString());
						}
						break;
					case "z00_xref_02":
						if (Z00.hasZ00Xref02()) {
							sb.append(Z00.getZ00Xref02());
							field.encodeText(txn, sb.toString());
						}
						break;
					default:
						break;

					}
				}
			};
			// The visitor runs before the variable-data step, so the segment array fetched below
			// is read after all Z00 field encodes.
			segment.visitFields(Z00getter, txn);
			
			// Variable data is copied only when the protobuf sets it. Otherwise the segment keeps
			// whatever followed its fixed part.
			if (Z00.hasZ00VariableData()) {
				// hl is the length of the segment's fixed part, so the raw bytes are placed
				// starting right after it.
				int hl = segment.getInvariantLength();
				ByteString bs = Z00.getZ00VariableData();
				// The content length is narrowed to int here, then bounded by the clamp that
				// follows.
				int vdl = (int) Z00.getZ00ContentLength();
				// Clamps the count into 0..bs.size(). With 40 data bytes, a content length of -1
				// or 60 both become 40, while 25 stays 25. An unset content length reads as its
				// protobuf default, typically 0, which passes the clamp unchanged.
				if (vdl < 0 || vdl > bs.size()) {
					vdl = bs.size();
				}
				// Fetches the current segment bytes again. The enclosing check already found this
				// segment non-null.
				byte[] buf = txn.getSegment(SegmentType.Z00);
				int bl = buf.length;
				// Grows only when the fixed part plus the whole data block does not fit. With hl
				// 100 and 50 data bytes, a 120-byte segment is grown to 150, while a 200-byte
				// segment is written in place.
				if (bl < hl + bs.size()) {
					// Arrays.copyOf returns a new array holding the old bytes followed by zeros up
					// to the new length; the old array is not changed.
					buf = Arrays.copyOf(buf, hl + bs.size());
					// In this branch only vdl bytes are copied, from data offset 0 to segment
					// offset hl. If the content length was 30 of 50 bytes, bytes hl+30 through
					// hl+49 stay zero.
					bs.copyTo(buf, 0, hl, vdl);
					// The enlarged array is a new object, so it must be stored back in txn.
					// Without this call the transaction would keep the shorter array, and the
					// copied data would be lost.
					txn.addSegment(SegmentType.Z00, buf);
				} else {
					// When the segment is already long enough, the two-argument copyTo writes
					// every byte of bs starting at hl and ignores vdl. No addSegment follows, so
					// the write lands only in the array that getSegment returned.
					bs.copyTo(buf, hl);
				}
			}
		}
			// Z01 repeats the Z00 sequence with z01-prefixed names and getters. Each block is
			// written out separately, so a change to one block's field handling or copy logic is
			// not picked up by the others.
			if(null !=  txn.getSegment(SegmentType.Z01)) {
				Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z01);

				Field.Visitor Z01getter = new Field.Visitor() {

					@Override
					public void visitField(Field field, Transaction txn) {

						sb.setLength(0);

						switch (field.name) {

						case "z01_lookup_key":
							if (Z01.hasZ01LookupKey()) {
								sb.append(Z01.getZ01LookupKey());
								field.encodeText(txn, sb.toString());
							}
							break;
						case "z01_persist_ind":
							if (Z01.hasZ01PersistInd()) {
								sb.append(Z01.getZ01PersistInd());
								field.encodeText(txn, sb.toString());
							}
							break;
						case "z01_variable_data_length":
							if (Z01.hasZ01VariableDataLength()) {
								double value = Z01.getZ01VariableDataLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z01_content_length":
							if (Z01.hasZ01ContentLength()) {
								double value = Z01.getZ01ContentLength();
								field.encodeDouble(txn, value);
							}
							break;
						case "z01_content_id_version":
							if (Z01.hasZ01ContentIdVersion()) {
								sb.append(Z01.getZ01ContentIdVersion());
								field.encodeText(txn, sb.toString());
							}
							break;
						case "z01_xref_01":
							if (Z01.hasZ01Xref01()) {
								sb.append(Z01.getZ01Xref01());
								field.encodeText(txn, sb.toString());
							}
							break;
						case "z01_xref_02":
							if (Z01.hasZ01Xref02()) {
								sb.append(Z01.getZ01Xref02());
								field.encodeText(txn, sb.toString());
							}
							break;
						default:
							break;

						}
					}
				};
				segment.visitFields(Z01getter, txn);
				
				if (Z01.hasZ01VariableData()) {
					int hl = segment.getInvariantLength();
					ByteString bs = Z01.getZ01VariableData();
					int vdl = (int) Z01.getZ01ContentLength();
					// For example, 10 data bytes with a content length of 10 copies all 10. With a
					// content length of 0, the growth branch copies nothing and leaves the new
					// tail zero-filled.
					if (vdl < 0 || vdl > bs.size()) {
						vdl = bs.size();
					}
					byte[] buf = txn.getSegment(SegmentType.Z01);
					int bl = buf.length;
					// When the segment length equals hl + bs.size() exactly, no growth happens,
					// and the data is written in place up to the end of the array.
					if (bl < hl + bs.size()) {
						buf = Arrays.copyOf(buf, hl + bs.size());
						bs.copyTo(buf, 0, hl, vdl);
						txn.addSegment(SegmentType.Z01, buf);
					} else {
						bs.copyTo(buf, hl);
					}
				}
			}
				// Each Z guard is evaluated on its own, so a missing Z01 segment does not stop Z02
				// from being filled.
				if(null !=  txn.getSegment(SegmentType.Z02)) {
					Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z02);

					Field.Visitor Z02getter = new Field.Visitor() {

						@Override
						public void visitField(Field field, Transaction txn) {

							sb.setLength(0);

							switch (field.name) {

							case "z02_lookup_key":
								if (Z02.hasZ02LookupKey()) {
									sb.append(Z02.getZ02LookupKey());
									field.encodeText(txn, sb.toString());
								}
								break;
							case "z02_persist_ind":
								if (Z02.hasZ02PersistInd()) {
									sb.append(Z02.getZ02PersistInd());
									field.encodeText(txn, sb.toString());
								}
								break;
							case "z02_variable_data_length":
								if (Z02.hasZ02VariableDataLength()) {
									double value = Z02.getZ02VariableDataLength();
									field.encodeDouble(txn, value);
								}
								break;
							case "z02_content_length":
								if (Z02.hasZ02ContentLength()) {
									double value = Z02.getZ02ContentLength();
									field.encodeDouble(txn, value);
								}
								break;
							case "z02_content_id_version":
								if (Z02.hasZ02ContentIdVersion()) {
									sb.append(Z02.getZ02ContentIdVersion());
									field.encodeText(txn, sb.toString());
								}
								break;
							case "z02_xref_01":
								if (Z02.hasZ02Xref01()) {
									sb.append(Z02.getZ02Xref01());
									field.encodeText(txn, sb.toString());
								}
								break;
							case "z02_xref_02":
								if (Z02.hasZ02Xref02()) {
									sb.append(Z02.getZ02Xref02());
									field.encodeText(txn, sb.toString());
								}
								break;
							default:
								break;

							}
						}
					};
					segment.visitFields(Z02getter, txn);
					
					if (Z02.hasZ02VariableData()) {
						int hl = segment.getInvariantLength();
						ByteString bs = Z02.getZ02VariableData();
						int vdl = (int) Z02.getZ02ContentLength();
						// When bs is empty, vdl becomes 0. If the segment already holds at least
						// hl bytes, the in-place branch then runs and copies nothing.
						if (vdl < 0 || vdl > bs.size()) {
							vdl = bs.size();
						}
						byte[] buf = txn.getSegment(SegmentType.Z02);
						int bl = buf.length;
						if (bl < hl + bs.size()) {
							buf = Arrays.copyOf(buf, hl + bs.size());
							bs.copyTo(buf, 0, hl, vdl);
							txn.addSegment(SegmentType.Z02, buf);
						} else {
							bs.copyTo(buf, hl);
						}
					}
				}
					// The visitor built here knows only z03-prefixed names, so any other name
					// reaching it falls to default.
					if(null !=  txn.getSegment(SegmentType.Z03)) {
						Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z03);

						Field.Visitor Z03getter = new Field.Visitor() {

							@Override
							public void visitField(Field field, Transaction txn) {

								sb.setLength(0);

								switch (field.name) {

								case "z03_lookup_key":
									if (Z03.hasZ03LookupKey()) {
										sb.append(Z03.getZ03LookupKey());
										field.encodeText(txn, sb.toString());
									}
									break;
								case "z03_persist_ind":
									if (Z03.hasZ03PersistInd()) {
										sb.append(Z03.getZ03PersistInd());
										field.encodeText(txn, sb.toString());
									}
									break;
								case "z03_variable_data_length":
									if (Z03.hasZ03VariableDataLength()) {
										double value = Z03.getZ03VariableDataLength();
										field.encodeDouble(txn, value);
									}
									break;
								case "z03_content_length":
									if (Z03.hasZ03ContentLength()) {
										double value = Z03.getZ03ContentLength();
										field.encodeDouble(txn, value);
									}
									break;
								case "z03_content_id_version":
									if (Z03.hasZ03ContentIdVersion()) {
										sb.append(Z03.getZ03ContentIdVersion());
										field.encodeText(txn, sb.toString());
									}
									break;
								case "z03_xref_01":
									if (Z03.hasZ03Xref01()) {
										sb.append(Z03.getZ03Xref01());
										field.encodeText(txn, sb.toString());
									}
									break;
								case "z03_xref_02":
									if (Z03.hasZ03Xref02()) {
										sb.append(Z03.getZ03Xref02());
										field.encodeText(txn, sb.toString());
									}
									break;
								default:
									break;

								}
							}
						};
						segment.visitFields(Z03getter, txn);
						
						if (Z03.hasZ03VariableData()) {
							// hl comes from the layout, not from the byte array, so the data
							// offset is the same whether or not this segment was enlarged earlier.
							int hl = segment.getInvariantLength();
							ByteString bs = Z03.getZ03VariableData();
							int vdl = (int) Z03.getZ03ContentLength();
							if (vdl < 0 || vdl > bs.size()) {
								vdl = bs.size();
							}
							byte[] buf = txn.getSegment(SegmentType.Z03);
							int bl = buf.length;
							if (bl < hl + bs.size()) {
								buf = Arrays.copyOf(buf, hl + bs.size());
								bs.copyTo(buf, 0, hl, vdl);
								txn.addSegment(SegmentType.Z03, buf);
							} else {
								bs.copyTo(buf, hl);
							}
						}
					}
						// The locals segment, hl, bs, vdl, buf and bl are scoped to each block, so
						// reusing the names across Z blocks carries no values over.
						if(null !=  txn.getSegment(SegmentType.Z04)) {
							Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z04);

							Field.Visitor Z04getter = new Field.Visitor() {

								@Override
								public void visitField(Field field, Transaction txn) {

									sb.setLength(0);

									switch (field.name) {

									case "z04_lookup_key":
										if (Z04.hasZ04LookupKey()) {
											sb.append(Z04.getZ04LookupKey());
											field.encodeText(txn, sb.toString());
										}
										break;
									case "z04_persist_ind":
										if (Z04.hasZ04PersistInd()) {
											sb.append(Z04.getZ04PersistInd());
											field.encodeText(txn, sb.toString());
										}
										break;
									case "z04_variable_data_length":
										if (Z04.hasZ04VariableDataLength()) {
											double value = Z04.getZ04VariableDataLength();
											field.encodeDouble(txn, value);
										}
										break;
									case "z04_content_length":
										if (Z04.hasZ04ContentLength()) {
											double value = Z04.getZ04ContentLength();
											field.encodeDouble(txn, value);
										}
										break;
									case "z04_content_id_version":
										if (Z04.hasZ04ContentIdVersion()) {
											sb.append(Z04.getZ04ContentIdVersion());
											field.encodeText(txn, sb.toString());
										}
										break;
									case "z04_xref_01":
										if (Z04.hasZ04Xref01()) {
											sb.append(Z04.getZ04Xref01());
											field.encodeText(txn, sb.toString());
										}
										break;
									case "z04_xref_02":
										if (Z04.hasZ04Xref02()) {
											sb.append(Z04.getZ04Xref02());
											field.encodeText(txn, sb.toString());
										}
										break;
									default:
										break;

									}
								}
							};
							segment.visitFields(Z04getter, txn);
							
							if (Z04.hasZ04VariableData()) {
								int hl = segment.getInvariantLength();
								ByteString bs = Z04.getZ04VariableData();
								int vdl = (int) Z04.getZ04ContentLength();
								if (vdl < 0 || vdl > bs.size()) {
									vdl = bs.size();
								}
								byte[] buf = txn.getSegment(SegmentType.Z04);
								int bl = buf.length;
								if (bl < hl + bs.size()) {
									// Growth sizes the array to hl + bs.size(), not hl + vdl, so a
									// clamped-down content length still leaves room for the whole
									// data block.
									buf = Arrays.copyOf(buf, hl + bs.size());
									bs.copyTo(buf, 0, hl, vdl);
									txn.addSegment(SegmentType.Z04, buf);
								} else {
									bs.copyTo(buf, hl);
								}
							}
						}
							// A Z05 segment is filled only when txn already carries one; its field
							// and data values come from the Z05 instance field set at the start of
							// this call.
							if(null !=  txn.getSegment(SegmentType.Z05)) {
								Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z05);

								Field.Visitor Z05getter = new Field.Visitor() {

									@Override
									public void visitField(Field field, Transaction txn) {

										sb.setLength(0);

										switch (field.name) {

										case "z05_lookup_key":
											if (Z05.hasZ05LookupKey()) {
												sb.append(Z05.getZ05LookupKey());
												field.encodeText(txn, sb.toString());
											}
											break;
										case "z05_persist_ind":
											if (Z05.hasZ05PersistInd()) {
												sb.append(Z05.getZ05PersistInd());
												field.encodeText(txn, sb.toString());
											}
											break;
										case "z05_variable_data_length":
											if (Z05.hasZ05VariableDataLength()) {
												double value = Z05.getZ05VariableDataLength();
												field.encodeDouble(txn, value);
											}
											break;
										case "z05_content_length":
											if (Z05.hasZ05ContentLength()) {
												double value = Z05.getZ05ContentLength();
												field.encodeDouble(txn, value);
											}
											break;
										case "z05_content_id_version":
											if (Z05.hasZ05ContentIdVersion()) {
												sb.append(Z05.getZ05ContentIdVersion());
												field.encodeText(txn, sb.toString());
											}
											break;
										case "z05_xref_01":
											if (Z05.hasZ05Xref01()) {
												sb.append(Z05.getZ05Xref01());
												field.encodeText(txn, sb.toString());
											}
											break;
										case "z05_xref_02":
											if (Z05.hasZ05Xref02()) {
												sb.append(Z05.getZ05Xref02());
												field.encodeText(txn, sb.toString());
											}
											break;
										default:
											break;

										}
									}
								};
								segment.visitFields(Z05getter, txn);
								
								if (Z05.hasZ05VariableData()) {
									int hl = segment.getInvariantLength();
									ByteString bs = Z05.getZ05VariableData();
									int vdl = (int) Z05.getZ05ContentLength();
									if (vdl < 0 || vdl > bs.size()) {
										vdl = bs.size();
									}
									byte[] buf = txn.getSegment(SegmentType.Z05);
									int bl = buf.length;
									// With hl 64 and a 1,000-byte block, a 64-byte segment grows
									// to 1,064 bytes and is stored back with addSegment.
									if (bl < hl + bs.size()) {
										buf = Arrays.copyOf(buf, hl + bs.size());
										bs.copyTo(buf, 0, hl, vdl);
										txn.addSegment(SegmentType.Z05, buf);
									} else {
										bs.copyTo(buf, hl);
									}
								}
							}
								// The visitor reads Z06 from the instance field at the moment
								// visitField runs, which is the value assigned earlier in this
								// same synchronized call.
								if(null !=  txn.getSegment(SegmentType.Z06)) {
									Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z06);

									Field.Visitor Z06getter = new Field.Visitor() {

										@Override
										public void visitField(Field field, Transaction txn) {

											sb.setLength(0);

											switch (field.name) {

											case "z06_lookup_key":
												if (Z06.hasZ06LookupKey()) {
													sb.append(Z06.getZ06LookupKey());
													field.encodeText(txn, sb.toString());
												}
												break;
											case "z06_persist_ind":
												if (Z06.hasZ06PersistInd()) {
													sb.append(Z06.getZ06PersistInd());
													field.encodeText(txn, sb.toString());
												}
												break;
											case "z06_variable_data_length":
												if (Z06.hasZ06VariableDataLength()) {
													double value = Z06.getZ06VariableDataLength();
													field.encodeDouble(txn, value);
												}
												break;
											case "z06_content_length":
												if (Z06.hasZ06ContentLength()) {
													double value = Z06.getZ06ContentLength();
													field.encodeDouble(txn, value);
												}
												break;
											case "z06_content_id_version":
												if (Z06.hasZ06ContentIdVersion()) {
													sb.append(Z06.getZ06ContentIdVersion());
													field.encodeText(txn, sb.toString());
												}
												break;
											case "z06_xref_01":
												if (Z06.hasZ06Xref01()) {
													sb.append(Z06.getZ06Xref01());
													field.encodeText(txn, sb.toString());
												}
												break;
											case "z06_xref_02":
												if (Z06.hasZ06Xref02()) {
													sb.append(Z06.getZ06Xref02());
													field.encodeText(txn, sb.toString());
												}
												break;
											default:
												break;

											}
										}
									};
									segment.visitFields(Z06getter, txn);
									
									if (Z06.hasZ06VariableData()) {
										int hl = segment.getInvariantLength();
										ByteString bs = Z06.getZ06VariableData();
										int vdl = (int) Z06.getZ06ContentLength();
										if (vdl < 0 || vdl > bs.size()) {
											vdl = bs.size();
										}
										byte[] buf = txn.getSegment(SegmentType.Z06);
										int bl = buf.length;
										if (bl < hl + bs.size()) {
											buf = Arrays.copyOf(buf, hl + bs.size());
											bs.copyTo(buf, 0, hl, vdl);
											txn.addSegment(SegmentType.Z06, buf);
										} else {
											bs.copyTo(buf, hl);
										}
									}
								}
									if(null !=  txn.getSegment(SegmentType.Z07)) {
										Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z07);

										Field.Visitor Z07getter = new Field.Visitor() {

											@Override
											public void visitField(Field field, Transaction txn) {

												sb.setLength(0);

												switch (field.name) {

												case "z07_lookup_key":
													if (Z07.hasZ07LookupKey()) {
														sb.append(Z07.getZ07LookupKey());
														field.encodeText(txn, sb.toString());
													}
													break;
												case "z07_persist_ind":
													if (Z07.hasZ07PersistInd()) {
														sb.append(Z07.getZ07PersistInd());
														field.encodeText(txn, sb.toString());
													}
													break;
												case "z07_variable_data_length":
													if (Z07.hasZ07VariableDataLength()) {
														double value = Z07.getZ07VariableDataLength();
														field.encodeDouble(txn, value);
													}
													break;
												case "z07_content_length":
													if (Z07.hasZ07ContentLength()) {
														double value = Z07.getZ07ContentLength();
														field.encodeDouble(txn, value);
													}
													break;
												case "z07_content_id_version":
													if (Z07.hasZ07ContentIdVersion()) {
														sb.append(Z07.getZ07ContentIdVersion());
														field.encodeText(txn, sb.toString());
													}
													break;
												case "z07_xref_01":
													if (Z07.hasZ07Xref01()) {
														sb.append(Z07.getZ07Xref01());
														field.encodeText(txn, sb.toString());
													}
													break;
												case "z07_xref_02":
													if (Z07.hasZ07Xref02()) {
														sb.append(Z07.getZ07Xref02());
														field.encodeText(txn, sb.toString());
													}
													break;
												default:
													break;

												}
											}
										};
										segment.visitFields(Z07getter, txn);
										
										if (Z07.hasZ07VariableData()) {
											int hl = segment.getInvariantLength();
											ByteString bs = Z07.getZ07VariableData();
											// A content length of 2,147,483,647 with a 10-byte
											// block is clamped to 10.
											int vdl = (int) Z07.getZ07ContentLength();
											if (vdl < 0 || vdl > bs.size()) {
												vdl = bs.size();
											}
											byte[] buf = txn.getSegment(SegmentType.Z07);
											int bl = buf.length;
											if (bl < hl + bs.size()) {
												buf = Arrays.copyOf(buf, hl + bs.size());
												bs.copyTo(buf, 0, hl, vdl);
												txn.addSegment(SegmentType.Z07, buf);
											} else {
												bs.copyTo(buf, hl);
											}
										}
									}
										if(null !=  txn.getSegment(SegmentType.Z08)) {
											Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z08);

											Field.Visitor Z08getter = new Field.Visitor() {

												@Override
												public void visitField(Field field, Transaction txn) {

													sb.setLength(0);

													switch (field.name) {

													case "z08_lookup_key":
														if (Z08.hasZ08LookupKey()) {
															sb.append(Z08.getZ08LookupKey());
															field.encodeText(txn, sb.toString());
														}
														break;
													case "z08_persist_ind":
														if (Z08.hasZ08PersistInd()) {
															sb.append(Z08.getZ08PersistInd());
															field.encodeText(txn, sb.toString());
														}
														break;
													case "z08_variable_data_length":
														if (Z08.hasZ08VariableDataLength()) {
															double value = Z08.getZ08VariableDataLength();
															field.encodeDouble(txn, value);
														}
														break;
													case "z08_content_length":
														if (Z08.hasZ08ContentLength()) {
															double value = Z08.getZ08ContentLength();
															field.encodeDouble(txn, value);
														}
														break;
													case "z08_content_id_version":
														if (Z08.hasZ08ContentIdVersion()) {
															sb.append(Z08.getZ08ContentIdVersion());
															field.encodeText(txn, sb.toString());
														}
														break;
													case "z08_xref_01":
														if (Z08.hasZ08Xref01()) {
															sb.append(Z08.getZ08Xref01());
															field.encodeText(txn, sb.toString());
														}
														break;
													case "z08_xref_02":
														if (Z08.hasZ08Xref02()) {
															sb.append(Z08.getZ08Xref02());
															field.encodeText(txn, sb.toString());
														}
														break;
													default:
														break;

													}
												}
											};
											segment.visitFields(Z08getter, txn);
											
											if (Z08.hasZ08VariableData()) {
												int hl = segment.getInvariantLength();
												ByteString bs = Z08.getZ08VariableData();
												int vdl = (int) Z08.getZ08ContentLength();
												if (vdl < 0 || vdl > bs.size()) {
													vdl = bs.size();
												}
												byte[] buf = txn.getSegment(SegmentType.Z08);
												int bl = buf.length;
												// A zero-length segment with hl 32 and 8 data bytes
												// grows to 40 bytes, and its first 32 bytes are
												// zeros from Arrays.copyOf.
												if (bl < hl + bs.size()) {
													buf = Arrays.copyOf(buf, hl + bs.size());
													bs.copyTo(buf, 0, hl, vdl);
													txn.addSegment(SegmentType.Z08, buf);
												} else {
													bs.copyTo(buf, hl);
												}
											}
										}
											if(null !=  txn.getSegment(SegmentType.Z09)) {
												Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z09);

												Field.Visitor Z09getter = new Field.Visitor() {

													@Override
													public void visitField(Field field, Transaction txn) {

														sb.setLength(0);

														switch (field.name) {

														case "z09_lookup_key":
															if (Z09.hasZ09LookupKey()) {
																sb.append(Z09.getZ09LookupKey());
																field.encodeText(txn, sb.toString());
															}
															break;
														case "z09_persist_ind":
															if (Z09.hasZ09PersistInd()) {
																sb.append(Z09.getZ09PersistInd());
																field.encodeText(txn, sb.toString());
															}
															break;
														case "z09_variable_data_length":
															if (Z09.hasZ09VariableDataLength()) {
																double value = Z09.getZ09VariableDataLength();
																field.encodeDouble(txn, value);
															}
															break;
														case "z09_content_length":
															if (Z09.hasZ09ContentLength()) {
																double value = Z09.getZ09ContentLength();
																field.encodeDouble(txn, value);
															}
															break;
														case "z09_content_id_version":
															if (Z09.hasZ09ContentIdVersion()) {
																sb.append(Z09.getZ09ContentIdVersion());
																field.encodeText(txn, sb.toString());
															}
															break;
														case "z09_xref_01":
															if (Z09.hasZ09Xref01()) {
																sb.append(Z09.getZ09Xref01());
																field.encodeText(txn, sb.toString());
															}
															break;
														case "z09_xref_02":
															if (Z09.hasZ09Xref02()) {
																sb.append(Z09.getZ09Xref02());
																field.encodeText(txn, sb.toString());
															}
															break;
														default:
															break;

														}
													}
												};
												segment.visitFields(Z09getter, txn);
												
												if (Z09.hasZ09VariableData()) {
													int hl = segment.getInvariantLength();
													ByteString bs = Z09.getZ09VariableData();
													int vdl = (int) Z09.getZ09ContentLength();
													if (vdl < 0 || vdl > bs.size()) {
														vdl = bs.size();
													}
													byte[] buf = txn.getSegment(SegmentType.Z09);
													int bl = buf.length;
													if (bl < hl + bs.size()) {
														buf = Arrays.copyOf(buf, hl + bs.size());
														bs.copyTo(buf, 0, hl, vdl);
														txn.addSegment(SegmentType.Z09, buf);
													} else {
														bs.copyTo(buf, hl);
													}
												}
											}
												// Inside this method, the bare name Z10 means the
												// protobuf sub-message field, while SegmentType.Z10
												// is the segment key passed to getSegment and
												// addSegment.
												if(null !=  txn.getSegment(SegmentType.Z10)) {
													Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z10);

													Field.Visitor Z10getter = new Field.Visitor() {

														@Override
														public void visitField(Field field, Transaction txn) {

															sb.setLength(0);

															switch (field.name) {

															case "z10_lookup_key":
																if (Z10.hasZ10LookupKey()) {
																	sb.append(Z10.getZ10LookupKey());
																	field.encodeText(txn, sb.toString());
																}
																break;
															case "z10_persist_ind":
																if (Z10.hasZ10PersistInd()) {
																	sb.append(Z10.getZ10PersistInd());
																	field.encodeText(txn, sb.toString());
																}
																break;
															case "z10_variable_data_length":
																if (Z10.hasZ10VariableDataLength()) {
																	double value = Z10.getZ10VariableDataLength();
																	field.encodeDouble(txn, value);
																}
																break;
															case "z10_content_length":
																if (Z10.hasZ10ContentLength()) {
																	double value = Z10.getZ10ContentLength();
																	field.encodeDouble(txn, value);
																}
																break;
															case "z10_content_id_version":
																if (Z10.hasZ10ContentIdVersion()) {
																	sb.append(Z10.getZ10ContentIdVersion());
																	field.encodeText(txn, sb.toString());
																}
																break;
															case "z10_xref_01":
																if (Z10.hasZ10Xref01()) {
																	sb.append(Z10.getZ10Xref01());
																	field.encodeText(txn, sb.toString());
																}
																break;
															case "z10_xref_02":
																if (Z10.hasZ10Xref02()) {
																	sb.append(Z10.getZ10Xref02());
																	field.encodeText(txn, sb.toString());
																}
																break;
															default:
																break;

															}
														}
													};
													segment.visitFields(Z10getter, txn);
													
													if (Z10.hasZ10VariableData()) {
														int hl = segment.getInvariantLength();
														ByteString bs = Z10.getZ10VariableData();
														int vdl = (int) Z10.getZ10ContentLength();
														if (vdl < 0 || vdl > bs.size()) {
															vdl = bs.size();
														}
														byte[] buf = txn.getSegment(SegmentType.Z10);
														int bl = buf.length;
														if (bl < hl + bs.size()) {
															buf = Arrays.copyOf(buf, hl + bs.size());
															bs.copyTo(buf, 0, hl, vdl);
															txn.addSegment(SegmentType.Z10, buf);
														} else {
															bs.copyTo(buf, hl);
														}
													}
												}
													// The deepening indentation does not mean nesting:
													// each segment's if closes before the next one
													// begins, so all seventeen blocks run one after
													// another.
													if(null !=  txn.getSegment(SegmentType.Z11)) {
														Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z11);

														Field.Visitor Z11getter = new Field.Visitor() {

															@Override
															public void visitField(Field field, Transaction txn) {

																sb.setLength(0);

																switch (field.name) {

																case "z11_lookup_key":
																	if (Z11.hasZ11LookupKey()) {
																		sb.append(Z11.getZ11LookupKey());
																		field.encodeText(txn, sb.toString());
																	}
																	break;
																case "z11_persist_ind":
																	if (Z11.hasZ11PersistInd()) {
																		sb.append(Z11.getZ11PersistInd());
																		field.encodeText(txn, sb.toString());
																	}
																	break;
																case "z11_variable_data_length":
																	if (Z11.hasZ11VariableDataLength()) {
																		double value = Z11.getZ11VariableDataLength();
																		field.encodeDouble(txn, value);
																	}
																	break;
																case "z11_content_length":
																	if (Z11.hasZ11ContentLength()) {
																		double value = Z11.getZ11ContentLength();
																		field.encodeDouble(txn, value);
																	}
																	break;
																case "z11_content_id_version":
																	if (Z11.hasZ11ContentIdVersion()) {
																		sb.append(Z11.getZ11ContentIdVersion());
																		field.encodeText(txn, sb.toString());
																	}
																	break;
																case "z11_xref_01":
																	if (Z11.hasZ11Xref01()) {
																		sb.append(Z11.getZ11Xref01());
																		field.encodeText(txn, sb.toString());
																	}
																	break;
																case "z11_xref_02":
																	if (Z11.hasZ11Xref02()) {
																		sb.append(Z11.getZ11Xref02());
																		field.encodeText(txn, sb.toString());
																	}
																	break;
																default:
																	break;

																}
															}
														};
														segment.visitFields(Z11getter, txn);
														
														if (Z11.hasZ11VariableData()) {
															int hl = segment.getInvariantLength();
															ByteString bs = Z11.getZ11VariableData();
															int vdl = (int) Z11.getZ11ContentLength();
															if (vdl < 0 || vdl > bs.size()) {
																vdl = bs.size();
															}
															byte[] buf = txn.getSegment(SegmentType.Z11);
															int bl = buf.length;
															if (bl < hl + bs.size()) {
																buf = Arrays.copyOf(buf, hl + bs.size());
																bs.copyTo(buf, 0, hl, vdl);
																txn.addSegment(SegmentType.Z11, buf);
															} else {
																bs.copyTo(buf, hl);
															}
														}
													}
														if(null !=  txn.getSegment(SegmentType.Z12)) {
															Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z12);

															Field.Visitor Z12getter = new Field.Visitor() {

																@Override
																public void visitField(Field field, Transaction txn) {

																	sb.setLength(0);

																	switch (field.name) {

																	case "z12_lookup_key":
																		if (Z12.hasZ12LookupKey()) {
																			sb.append(Z12.getZ12LookupKey());
																			field.encodeText(txn, sb.toString());
																		}
																		break;
																	case "z12_persist_ind":
																		if (Z12.hasZ12PersistInd()) {
																			sb.append(Z12.getZ12PersistInd());
																			field.encodeText(txn, sb.toString());
																		}
																		break;
																	case "z12_variable_data_length":
																		if (Z12.hasZ12VariableDataLength()) {
																			double value = Z12.getZ12VariableDataLength();
																			field.encodeDouble(txn, value);
																		}
																		break;
																	case "z12_content_length":
																		if (Z12.hasZ12ContentLength()) {
																			double value = Z12.getZ12ContentLength();
																			field.encodeDouble(txn, value);
																		}
																		break;
																	case "z12_content_id_version":
																		if (Z12.hasZ12ContentIdVersion()) {
																			sb.append(Z12.getZ12ContentIdVersion());
																			field.encodeText(txn, sb.toString());
																		}
																		break;
																	case "z12_xref_01":
																		if (Z12.hasZ12Xref01()) {
																			sb.append(Z12.getZ12Xref01());
																			field.encodeText(txn, sb.toString());
																		}
																		break;
																	case "z12_xref_02":
																		if (Z12.hasZ12Xref02()) {
																			sb.append(Z12.getZ12Xref02());
																			field.encodeText(txn, sb.toString());
																		}
																		break;
																	default:
																		break;

																	}
																}
															};
															segment.visitFields(Z12getter, txn);
															
															// The copy depends only on hasZ12VariableData.
															// z12_variable_data_length does not gate or bound
															// the copy, even when it is set.
															if (Z12.hasZ12VariableData()) {
																int hl = segment.getInvariantLength();
																ByteString bs = Z12.getZ12VariableData();
																int vdl = (int) Z12.getZ12ContentLength();
																if (vdl < 0 || vdl > bs.size()) {
																	vdl = bs.size();
																}
																byte[] buf = txn.getSegment(SegmentType.Z12);
																int bl = buf.length;
																if (bl < hl + bs.size()) {
																	buf = Arrays.copyOf(buf, hl + bs.size());
																	bs.copyTo(buf, 0, hl, vdl);
																	txn.addSegment(SegmentType.Z12, buf);
																} else {
																	bs.copyTo(buf, hl);
																}
															}
														}
															if(null !=  txn.getSegment(SegmentType.Z13)) {
																Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z13);

																Field.Visitor Z13getter = new Field.Visitor() {

																	@Override
																	public void visitField(Field field, Transaction txn) {

																		sb.setLength(0);

																		switch (field.name) {

																		case "z13_lookup_key":
																			if (Z13.hasZ13LookupKey()) {
																				sb.append(Z13.getZ13LookupKey());
																				field.encodeText(txn, sb.toString());
																			}
																			break;
																		case "z13_persist_ind":
																			if (Z13.hasZ13PersistInd()) {
																				sb.append(Z13.getZ13PersistInd());
																				field.encodeText(txn, sb.toString());
																			}
																			break;
																		case "z13_variable_data_length":
																			if (Z13.hasZ13VariableDataLength()) {
																				double value = Z13.getZ13VariableDataLength();
																				field.encodeDouble(txn, value);
																			}
																			break;
																		case "z13_content_length":
																			if (Z13.hasZ13ContentLength()) {
																				double value = Z13.getZ13ContentLength();
																				field.encodeDouble(txn, value);
																			}
																			break;
																		case "z13_content_id_version":
																			if (Z13.hasZ13ContentIdVersion()) {
																				sb.append(Z13.getZ13ContentIdVersion());
																				field.encodeText(txn, sb.toString());
																			}
																			break;
																		case "z13_xref_01":
																			if (Z13.hasZ13Xref01()) {
																				sb.append(Z13.getZ13Xref01());
																				field.encodeText(txn, sb.toString());
																			}
																			break;
																		case "z13_xref_02":
																			if (Z13.hasZ13Xref02()) {
																				sb.append(Z13.getZ13Xref02());
																				field.encodeText(txn, sb.toString());
																			}
																			break;
																		default:
																			break;

																		}
																	}
																};
																segment.visitFields(Z13getter, txn);
																
																if (Z13.hasZ13VariableData()) {
																	int hl = segment.getInvariantLength();
																	ByteString bs = Z13.getZ13VariableData();
																	int vdl = (int) Z13.getZ13ContentLength();
																	if (vdl < 0 || vdl > bs.size()) {
																		vdl = bs.size();
																	}
																	byte[] buf = txn.getSegment(SegmentType.Z13);
																	int bl = buf.length;
																	if (bl < hl + bs.size()) {
																		buf = Arrays.copyOf(buf, hl + bs.size());
																		bs.copyTo(buf, 0, hl, vdl);
																		txn.addSegment(SegmentType.Z13, buf);
																	} else {
																		// This branch is taken only when bl is at least hl +
																		// bs.size(), so the full-length copy always fits
																		// inside buf.
																		bs.copyTo(buf, hl);
																	}
																}
															}
																if(null !=  txn.getSegment(SegmentType.Z14)) {
																	Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z14);

																	Field.Visitor Z14getter = new Field.Visitor() {

																		@Override
																		public void visitField(Field field, Transaction txn) {

																			sb.setLength(0);

																			switch (field.name) {

																			case "z14_lookup_key":
																				if (Z14.hasZ14LookupKey()) {
																					sb.append(Z14.getZ14LookupKey());
																					field.encodeText(txn, sb.toString());
																				}
																				break;
																			case "z14_persist_ind":
																				if (Z14.hasZ14PersistInd()) {
																					sb.append(Z14.getZ14PersistInd());
																					field.encodeText(txn, sb.toString());
																				}
																				break;
																			case "z14_variable_data_length":
																				if (Z14.hasZ14VariableDataLength()) {
																					double value = Z14.getZ14VariableDataLength();
																					field.encodeDouble(txn, value);
																				}
																				break;
																			case "z14_content_length":
																				if (Z14.hasZ14ContentLength()) {
																					double value = Z14.getZ14ContentLength();
																					field.encodeDouble(txn, value);
																				}
																				break;
																			case "z14_content_id_version":
																				if (Z14.hasZ14ContentIdVersion()) {
																					sb.append(Z14.getZ14ContentIdVersion());
																					field.encodeText(txn, sb.toString());
																				}
																				break;
																			case "z14_xref_01":
																				if (Z14.hasZ14Xref01()) {
																					sb.append(Z14.getZ14Xref01());
																					field.encodeText(txn, sb.toString());
																				}
																				break;
																			case "z14_xref_02":
																				if (Z14.hasZ14Xref02()) {
																					sb.append(Z14.getZ14Xref02());
																					field.encodeText(txn, sb.toString());
																				}
																				break;
																			default:
																				break;

																			}
																		}
																	};
																	// Z14's fields are encoded and its data copied
																	// before Z15 is touched, keeping the fixed
																	// RRR-then-Z00-to-Z15 order.
																	segment.visitFields(Z14getter, txn);
																	
																	if (Z14.hasZ14VariableData()) {
																		int hl = segment.getInvariantLength();
																		ByteString bs = Z14.getZ14VariableData();
																		int vdl = (int) Z14.getZ14ContentLength();
																		if (vdl < 0 || vdl > bs.size()) {
																			vdl = bs.size();
																		}
																		byte[] buf = txn.getSegment(SegmentType.Z14);
																		int bl = buf.length;
																		if (bl < hl + bs.size()) {
																			buf = Arrays.copyOf(buf, hl + bs.size());
																			bs.copyTo(buf, 0, hl, vdl);
																			txn.addSegment(SegmentType.Z14, buf);
																		} else {
																			bs.copyTo(buf, hl);
																		}
																	}
																}
																	if(null !=  txn.getSegment(SegmentType.Z15)) {
																		Segment segment = txn.messageApiEncoding.api.getSegment(SegmentType.Z15);

																		Field.Visitor Z15getter = new Field.Visitor() {

																			@Override
																			public void visitField(Field field, Transaction txn) {

																				sb.setLength(0);

																				switch (field.name) {

																				case "z15_lookup_key":
																					if (Z15.hasZ15LookupKey()) {
																						sb.append(Z15.getZ15LookupKey());
																						field.encodeText(txn, sb.toString());
																					}
																					break;
																				case "z15_persist_ind":
																					if (Z15.hasZ15PersistInd()) {
																						sb.append(Z15.getZ15PersistInd());
																						field.encodeText(txn, sb.toString());
																					}
																					break;
																				case "z15_variable_data_length":
																					if (Z15.hasZ15VariableDataLength()) {
																						double value = Z15.getZ15VariableDataLength();
																						field.encodeDouble(txn, value);
																					}
																					break;
																				case "z15_content_length":
																					if (Z15.hasZ15ContentLength()) {
																						double value = Z15.getZ15ContentLength();
																						field.encodeDouble(txn, value);
																					}
																					break;
																				case "z15_content_id_version":
																					if (Z15.hasZ15ContentIdVersion()) {
																						sb.append(Z15.getZ15ContentIdVersion());
																						field.encodeText(txn, sb.toString());
																					}
																					break;
																				case "z15_xref_01":
																					if (Z15.hasZ15Xref01()) {
																						sb.append(Z15.getZ15Xref01());
																						field.encodeText(txn, sb.toString());
																					}
																					break;
																				case "z15_xref_02":
																					if (Z15.hasZ15Xref02()) {
																						sb.append(Z15.getZ15Xref02());
																						field.encodeText(txn, sb.toString());
																					}
																					break;
																				default:
																					break;

																				}
																			}
																		};
																		// Z15 is the last segment handled. After its data
																		// copy the method returns, with no further check of
																		// the segments it wrote.
																		segment.visitFields(Z15getter, txn);
																
			if (Z15.hasZ15VariableData()) {
				int hl = segment.getInvariantLength();
				ByteString bs = Z15.getZ15VariableData();
				int vdl = (int) Z15.getZ15ContentLength();
				if (vdl < 0 || vdl > bs.size()) {
					vdl = bs.size();
				}
				// As in every Z block, buf may be replaced by a longer copy below. addSegment
				// stores that reassigned array, not the one fetched here.
				byte[] buf = txn.getSegment(SegmentType.Z15);

				int bl = buf.length;
				if (bl < hl + bs.size()) {
					buf = Arrays.copyOf(buf, hl + bs.size());
					bs.copyTo(buf, 0, hl, vdl);
					txn.addSegment(SegmentType.Z15, buf);
				} else {
					bs.copyTo(buf, hl);
				}
			}
		}
	}

}
