/*
 * Creates, for each instance, one empty protobuf builder per message type nested in the generated
 * TransactionProtos class, starting with the top-level TransactionProtos.Transaction builder. The
 * builders are private instance fields set up by field initializers in declaration order when the
 * object is constructed, so no constructor or call order is needed before they exist. No
 * initializer reads another field, which means the groups can be reordered without changing
 * behaviour. The unqualified message names resolve through the on-demand import of
 * TransactionProtos nested types, so a same-named type in this package or a new single-type import
 * would take precedence over them.
 */
package com.ralnoro.finance.fraud.transaction.protobuf.msgapi;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.TransactionProtos.*;

// Holds the protobuf builder objects used to populate transaction messages.
public class ProtobufJavaSetter {
   /**
    * The message type is written as TransactionProtos.Transaction because the single-type import
    * of com.ralnoro.finance.fraud.transaction.Transaction takes precedence over the on-demand import
    * of TransactionProtos.*. A bare Transaction here would name the domain class, not the protobuf
    * message, so keep the qualifier whenever these imports change.
    */
   private TransactionProtos.Transaction.Builder transBuilder = TransactionProtos.Transaction.newBuilder();
   /**
    * Seven builders follow the transaction builder, each from its message's static newBuilder(),
    * which returns a fresh builder with every field at its proto default; separate instances of
    * this class therefore hold separate builder objects rather than shared ones.
    */
   private SMH.Builder SMHBuilder = SMH.newBuilder();
   private SCC.Builder SCCBuilder = SCC.newBuilder();
   private SRP.Builder SRPBuilder = SRP.newBuilder();
   private SDA.Builder SDABuilder = SDA.newBuilder();
   private SUS.Builder SUSBuilder = SUS.newBuilder();
   private SMC.Builder SMCBuilder = SMC.newBuilder();
   private RRR.Builder RRRBuilder = RRR.newBuilder();

   /**
    * Fourteen builders, RQO through UBT. As with every field here, the Builder type named is the
    * nested class that protobuf generates inside each message class, so renaming a message in the
    * schema breaks both the declared type and the newBuilder() call on the same line.
    */
   private RQO.Builder RQOBuilder = RQO.newBuilder();
   private XQO.Builder XQOBuilder = XQO.newBuilder();
   private AQO.Builder AQOBuilder = AQO.newBuilder();
   private AQC.Builder AQCBuilder = AQC.newBuilder();
   private AQD.Builder AQDBuilder = AQD.newBuilder();
   private AQS.Builder AQSBuilder = AQS.newBuilder();
   private AQL.Builder AQLBuilder = AQL.newBuilder();
   private AQB.Builder AQBBuilder = AQB.newBuilder();
   private AQR.Builder AQRBuilder = AQR.newBuilder();
   private AQM.Builder AQMBuilder = AQM.newBuilder();
   private UCM.Builder UCMBuilder = UCM.newBuilder();
   private UCC.Builder UCCBuilder = UCC.newBuilder();
   private UNM.Builder UNMBuilder = UNM.newBuilder();
   private UBT.Builder UBTBuilder = UBT.newBuilder();

   /**
    * Eleven builders, HQO through HQM. Protobuf builders are mutable and unsynchronized, so an
    * instance holding them has to be confined to one thread or guarded externally while any
    * builder is being filled.
    */
   private HQO.Builder HQOBuilder = HQO.newBuilder();
   private HCT.Builder HCTBuilder = HCT.newBuilder();
   private HOB.Builder HOBBuilder = HOB.newBuilder();
   private HDF.Builder HDFBuilder = HDF.newBuilder();
   private HPB.Builder HPBBuilder = HPB.newBuilder();
   private HBB.Builder HBBBuilder = HBB.newBuilder();
   private HCP.Builder HCPBuilder = HCP.newBuilder();
   private HBP.Builder HBPBuilder = HBP.newBuilder();
   private HOT.Builder HOTBuilder = HOT.newBuilder();
   private HFC.Builder HFCBuilder = HFC.newBuilder();
   private HQM.Builder HQMBuilder = HQM.newBuilder();

   /**
    * Twenty-seven builders, TCA through TMT, the largest lettered group. Construction allocates
    * all of them up front whether or not a given message is later populated, so the cost of
    * creating one instance grows with every builder added to the class.
    */
   private TCA.Builder TCABuilder = TCA.newBuilder();
   private TCP.Builder TCPBuilder = TCP.newBuilder();
   private TCM.Builder TCMBuilder = TCM.newBuilder();
   private TSH.Builder TSHBuilder = TSH.newBuilder();
   private TBT.Builder TBTBuilder = TBT.newBuilder();
   private TCK.Builder TCKBuilder = TCK.newBuilder();
   private TDP.Builder TDPBuilder = TDP.newBuilder();
   private TCW.Builder TCWBuilder = TCW.newBuilder();
   private TAQ.Builder TAQBuilder = TAQ.newBuilder();
   private TAB.Builder TABBuilder = TAB.newBuilder();
   private TAE.Builder TAEBuilder = TAE.newBuilder();
   private TPP.Builder TPPBuilder = TPP.newBuilder();
   private TNG.Builder TNGBuilder = TNG.newBuilder();
   private TMI.Builder TMIBuilder = TMI.newBuilder();
   private TMB.Builder TMBBuilder = TMB.newBuilder();
   private TMR.Builder TMRBuilder = TMR.newBuilder();
   private TMD.Builder TMDBuilder = TMD.newBuilder();
   private TMS.Builder TMSBuilder = TMS.newBuilder();
   private TML.Builder TMLBuilder = TML.newBuilder();
   private TMC.Builder TMCBuilder = TMC.newBuilder();
   private TMO.Builder TMOBuilder = TMO.newBuilder();
   private TMP.Builder TMPBuilder = TMP.newBuilder();
   private TME.Builder TMEBuilder = TME.newBuilder();
   private TST.Builder TSTBuilder = TST.newBuilder();
   private TSR.Builder TSRBuilder = TSR.newBuilder();
   private TMM.Builder TMMBuilder = TMM.newBuilder();
   private TMT.Builder TMTBuilder = TMT.newBuilder();

   /**
    * Nineteen builders, DNA through DCH. A builder's contents become an immutable message only
    * through build() or buildPartial(); build() throws if a proto2 required field is unset, while
    * buildPartial() does not.
    */
   private DNA.Builder DNABuilder = DNA.newBuilder();
   private DNP.Builder DNPBuilder = DNP.newBuilder();
   private DNC.Builder DNCBuilder = DNC.newBuilder();
   private DNU.Builder DNUBuilder = DNU.newBuilder();
   private DNR.Builder DNRBuilder = DNR.newBuilder();
   private DNS.Builder DNSBuilder = DNS.newBuilder();
   private DNO.Builder DNOBuilder = DNO.newBuilder();
   private DNX.Builder DNXBuilder = DNX.newBuilder();
   private DCB.Builder DCBBuilder = DCB.newBuilder();
   private DCC.Builder DCCBuilder = DCC.newBuilder();
   private DCQ.Builder DCQBuilder = DCQ.newBuilder();
   private DBA.Builder DBABuilder = DBA.newBuilder();
   private DMX.Builder DMXBuilder = DMX.newBuilder();
   private DEE.Builder DEEBuilder = DEE.newBuilder();
   private DPD.Builder DPDBuilder = DPD.newBuilder();
   private DPP.Builder DPPBuilder = DPP.newBuilder();
   private DUA.Builder DUABuilder = DUA.newBuilder();
   private DUS.Builder DUSBuilder = DUS.newBuilder();
   private DCH.Builder DCHBuilder = DCH.newBuilder();

   /**
    * Five builders, RUA through RRF, each field named by appending Builder to its message name.
    * Field names and type names live in separate Java namespaces, so a field such as RUABuilder
    * cannot collide with a message type of the same spelling.
    */
   private RUA.Builder RUABuilder = RUA.newBuilder();
   private ROB.Builder ROBBuilder = ROB.newBuilder();
   private RDK.Builder RDKBuilder = RDK.newBuilder();
   private RUR.Builder RURBuilder = RUR.newBuilder();
   private RRF.Builder RRFBuilder = RRF.newBuilder();

   /**
    * Two builders, CMX and ZMD. If any newBuilder() call in this class throws, for example while
    * its message class is being initialized, the exception propagates out of the constructor and
    * no instance is created.
    */
   private CMX.Builder CMXBuilder = CMX.newBuilder();
   private ZMD.Builder ZMDBuilder = ZMD.newBuilder();

   /**
    * Thirty-four numbered builders, I00 through I33, with two-digit suffixes from 00 to 33. The
    * same 00 to 33 span recurs in the O and V groups below, while the Z group stops at 15.
    */
   private I00.Builder I00Builder = I00.newBuilder();
   private I01.Builder I01Builder = I01.newBuilder();
   private I02.Builder I02Builder = I02.newBuilder();
   private I03.Builder I03Builder = I03.newBuilder();
   private I04.Builder I04Builder = I04.newBuilder();
   private I05.Builder I05Builder = I05.newBuilder();
   private I06.Builder I06Builder = I06.newBuilder();
   private I07.Builder I07Builder = I07.newBuilder();
   private I08.Builder I08Builder = I08.newBuilder();
   private I09.Builder I09Builder = I09.newBuilder();
   private I10.Builder I10Builder = I10.newBuilder();
   private I11.Builder I11Builder = I11.newBuilder();
   private I12.Builder I12Builder = I12.newBuilder();
   private I13.Builder I13Builder = I13.newBuilder();
   private I14.Builder I14Builder = I14.newBuilder();
   private I15.Builder I15Builder = I15.newBuilder();
   private I16.Builder I16Builder = I16.newBuilder();
   private I17.Builder I17Builder = I17.newBuilder();
   private I18.Builder I18Builder = I18.newBuilder();
   private I19.Builder I19Builder = I19.newBuilder();
   private I20.Builder I20Builder = I20.newBuilder();
   private I21.Builder I21Builder = I21.newBuilder();
   private I22.Builder I22Builder = I22.newBuilder();
   private I23.Builder I23Builder = I23.newBuilder();
   private I24.Builder I24Builder = I24.newBuilder();
   private I25.Builder I25Builder = I25.newBuilder();
   private I26.Builder I26Builder = I26.newBuilder();
   private I27.Builder I27Builder = I27.newBuilder();
   private I28.Builder I28Builder = I28.newBuilder();
   private I29.Builder I29Builder = I29.newBuilder();
   private I30.Builder I30Builder = I30.newBuilder();
   private I31.Builder I31Builder = I31.newBuilder();
   private I32.Builder I32Builder = I32.newBuilder();
   private I33.Builder I33Builder = I33.newBuilder();

   private O00.Builder O00Builder = O00.newBuilder();
   private O01.Builder O01Builder = O01.newBuilder();
   private O02.Builder O02Builder = O02.newBuilder();
   private O03.Builder O03Builder = O03.newBuilder();
   private O04.Builder O04Builder = O04.newBuilder();
   private O05.Builder O05Builder = O05.newBuilder();
   private O06.Builder O06Builder = O06.newBuilder();
   private O07.Builder O07Builder = O07.newBuilder();
   private O08.Builder O08Builder = O08.newBuilder();
   private O09.Builder O09Builder = O09.newBuilder();
   private O10.Builder O10Builder = O10.newBuilder();
   private O11.Builder O11Builder = O11.newBuilder();
   private O12.Builder O12Builder = O12.newBuilder();
   private O13.Builder O13Builder = O13.newBuilder();
   private O14.Builder O14Builder = O14.newBuilder();
   private O15.Builder O15Builder = O15.newBuilder();
   private O16.Builder O16Builder = O16.newBuilder();
   private O17.Builder O17Builder = O17.newBuilder();
   private O18.Builder O18Builder = O18.newBuilder();
   private O19.Builder O19Builder = O19.newBuilder();
   private O20.Builder O20Builder = O20.newBuilder();
   private O21.Builder O21Builder = O21.newBuilder();
   private O22.Builder O22Builder = O22.newBuilder();
   private O23.Builder O23Builder = O23.newBuilder();
   private O24.Builder O24Builder = O24.newBuilder();
   private O25.Builder O25Builder = O25.newBuilder();
   private O26.Builder O26Builder = O26.newBuilder();
   private O27.Builder O27Builder = O27.newBuilder();
   private O28.Builder O28Builder = O28.newBuilder();
   private O29.Builder O29Builder = O29.newBuilder();
   private O30.Builder O30Builder = O30.newBuilder();
   private O31.Builder O31Builder = O31.newBuilder();
   private O32.Builder O32Builder = O32.newBuilder();
   private O33.Builder O33Builder = O33.newBuilder();

   /**
    * Sixteen builders, Z00 through Z15, so this series covers suffixes 00 to 15 only; a Z16 or
    * higher would need its own declaration.
    */
   private Z00.Builder Z00Builder = Z00.newBuilder();
   private Z01.Builder Z01Builder = Z01.newBuilder();
   private Z02.Builder Z02Builder = Z02.newBuilder();
   private Z03.Builder Z03Builder = Z03.newBuilder();
   private Z04.Builder Z04Builder = Z04.newBuilder();
   private Z05.Builder Z05Builder = Z05.newBuilder();
   private Z06.Builder Z06Builder = Z06.newBuilder();
   private Z07.Builder Z07Builder = Z07.newBuilder();
   private Z08.Builder Z08Builder = Z08.newBuilder();
   private Z09.Builder Z09Builder = Z09.newBuilder();
   private Z10.Builder Z10Builder = Z10.newBuilder();
   private Z11.Builder Z11Builder = Z11.newBuilder();
   private Z12.Builder Z12Builder = Z12.newBuilder();
   private Z13.Builder Z13Builder = Z13.newBuilder();
   private Z14.Builder Z14Builder = Z14.newBuilder();
   private Z15.Builder Z15Builder = Z15.newBuilder();

   /**
    * Thirty-four builders, V00 through V33. Tallying the groups, 1 + 7 + 14 + 11 + 27 + 19 + 5 + 2
    * + 34 + 34 + 16 + 34 + 4 gives 208 builders created per instance.
    */
   private V00.Builder V00Builder = V00.newBuilder();
   private V01.Builder V01Builder = V01.newBuilder();
   private V02.Builder V02Builder = V02.newBuilder();
   private V03.Builder V03Builder = V03.newBuilder();
   private V04.Builder V04Builder = V04.newBuilder();
   private V05.Builder V05Builder = V05.newBuilder();
   private V06.Builder V06Builder = V06.newBuilder();
   private V07.Builder V07Builder = V07.newBuilder();
   private V08.Builder V08Builder = V08.newBuilder();
   private V09.Builder V09Builder = V09.newBuilder();
   private V10.Builder V10Builder = V10.newBuilder();
   private V11.Builder V11Builder = V11.newBuilder();
   private V12.Builder V12Builder = V12.newBuilder();
   private V13.Builder V13Builder = V13.newBuilder();
   private V14.Builder V14Builder = V14.newBuilder();
   private V15.Builder V15Builder = V15.newBuilder();
   private V16.Builder V16Builder = V16.newBuilder();
   private V17.Builder V17Builder = V17.newBuilder();
   private V18.Builder V18Builder = V18.newBuilder();
   private V19.Builder V19Builder = V19.newBuilder();
   private V20.Builder V20Builder = V20.newBuilder();
   private V21.Builder V21Builder = V21.newBuilder();
   private V22.Builder V22Builder = V22.newBuilder();
   private V23.Builder V23Builder = V23.newBuilder();
   private V24.Builder V24Builder = V24.newBuilder();
   private V25.Builder V25Builder = V25.newBuilder();
   private V26.Builder V26Builder = V26.newBuilder();
   private V27.Builder V27Builder = V27.newBuilder();
   private V28.Builder V28Builder = V28.newBuilder();
   private V29.Builder V29Builder = V29.newBuilder();
   private V30.Builder V30Builder = V30.newBuilder();
   private V31.Builder V31Builder = V31.newBuilder();
   private V32.Builder V32Builder = V32.newBuilder();
   private V33.Builder V33Builder = V33.newBuilder();

   /**
    * Four trailing builders, CQF, WAX, RUX and ZZZ, declared after the numbered series. Like every
    * field here they start empty, so a message built from one of them with nothing set serializes
    * to zero bytes.
    */
   private CQF.Builder CQFBuilder = CQF.newBuilder();
   private WAX.Builder WAXBuilder = WAX.newBuilder();
   private RUX.Builder RUXBuilder = RUX.newBuilder();
   private ZZZ.Builder ZZZBuilder = ZZZ.newBuilder();
}
