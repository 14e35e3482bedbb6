/*
 * Generates source text for a protobuf mapping of the default MessageAPI layout.
 * generateProtobufFile emits a proto2 schema with one message per segment plus a Transaction
 * wrapper, and generateJavaGetter and generateJavaSetter emit Java classes that copy field values
 * between a Transaction and the TransactionProtos messages protoc builds from that schema. Each
 * generator walks segments and fields with Segment.Visitor and Field.Visitor implementations that
 * all append to one shared StringBuilder, so the text comes out in visit order. The Java code
 * derives accessor names from the same field names the schema uses, so all three outputs must come
 * from the same layout. main writes only the getter source.
 */
package com.ralnoro.finance.fraud.transaction.protobuf.msgapi;

import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.TextFieldCodec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 *  Generate Java for Protobuf format of message API
 *
 */
public class ProtobufGenerator {
    
    /**
     * Indentation unit for all emitted text, in both the schema and the Java sources.
     */
    private static String INDENT = "   ";
	private static String PROTOBUF_PACKAGE = "com.ralnoro.finance.fraud.transaction.protobuf.msgapi";
	/**
	 * Outer class name given to protoc; the getter and setter sources spell TransactionProtos out
	 * literally rather than using this constant, so the two must be changed together.
	 */
	private static final String PROTOBUF_CLASS  = "TransactionProtos";

	/**
	 * Builds the ProtobufJavaGetter source, whose getProtobufVals parses serialized Transaction
	 * bytes and writes each covered segment's values into a Transaction through the layout's Field
	 * objects. The emitted method is synchronized because the parsed segment messages are held in
	 * instance fields.
	 */
	public static String generateJavaGetter() {
		MessageAPI api = MessageAPI.getDefault();
		StringBuilder sb = new StringBuilder();
		List<SegmentType> segs = new ArrayList<SegmentType>();
		// RRR is added unconditionally and first; the loop adds only types the API defines whose
		// name is Z followed by a digit, and a type named just Z would make charAt(1) throw.
		segs.add(SegmentType.RRR);
		for (SegmentType s : SegmentType.values()){
			if (s.toString().startsWith("Z")&&Character.isDigit(s.toString().charAt(1))&& api.getSegment(s)!=null)
				segs.add(s);
		}
		sb.append("package "+ PROTOBUF_PACKAGE +";\n");
		sb.append("import java.io.IOException;\n");
		sb.append("import java.util.Arrays; \n");
		sb.append("import com.google.protobuf.ByteString;\n");
		sb.append("import com.ralnoro.finance.fraud.transaction.Segment;\n");
		sb.append("import com.ralnoro.finance.fraud.transaction.SegmentType;\n");
		sb.append("import com.ralnoro.finance.fraud.transaction.Transaction;\n");
		sb.append("import com.ralnoro.finance.fraud.transaction.field.Field;\n");
		sb.append("public class ProtobufJavaGetter {\n");

		
    	// Generate field declarations from the definitions of the segment layouts.
        for (SegmentType st : segs){
        	// One instance field per covered segment, typed as the nested message class of the
        	// same name in TransactionProtos.
        	sb.append(INDENT + "private com.ralnoro.finance.fraud.transaction.protobuf.msgapi.TransactionProtos." +st.name() +" "+ st.name() +";\n");
        }
        sb.append(" \n");
 	   	sb.append(INDENT + "public synchronized void getProtobufVals(Transaction txn, byte[] trxdata) throws IOException {\n");
 	    sb.append(INDENT + INDENT + "Segment segment;\n");
 	   	// using the JAVA constructor parseFrom byte array;
 	   	sb.append(INDENT + INDENT + "com.ralnoro.finance.fraud.transaction.protobuf.msgapi.TransactionProtos.Transaction trans = \n");
 	   	sb.append(INDENT + INDENT+INDENT + "com.ralnoro.finance.fraud.transaction.protobuf.msgapi.TransactionProtos.Transaction.parseFrom(trxdata);\n");
        for (SegmentType st : segs){
        	// The accessor keeps only the first letter of the type name upper case, e.g. RRR gives
        	// getRrr(), matching the lower-cased field names generateProtobufFile puts in the
        	// Transaction message.
        	sb.append(INDENT +INDENT + "this." + st.name() +" = trans.get"+st.name().charAt(0)+st.name().substring(1).toLowerCase()+"();\n");
        }
        
 	    sb.append(" \n");
 	   	for (SegmentType st : segs){
 	   	   	// Only segments the API defines get a copy block.
 	   	   	Segment segment = api.getSegment(st);
 	   	   	if (segment==null) continue;
			// The emitted block runs only when the target transaction already holds bytes for this
			// segment; other segments are left untouched even if the protobuf message carries
			// them.
			sb.append(INDENT +INDENT+ "if (null != txn.getSegment(SegmentType."+ st.name()+")) {\n");
			sb.append(INDENT +INDENT+INDENT + "segment = txn.messageApiEncoding.api.getSegment(SegmentType."+ st.name()+");\n");
			sb.append(INDENT +INDENT+INDENT + "final Field.Visitor "+st.name()+ "getter = new Field.Visitor() {\n");
			sb.append(INDENT +INDENT+INDENT + "public void visitField(Field field, Transaction txn) { \n");
			sb.append(INDENT +INDENT+INDENT + "double value;\n");
			sb.append(INDENT +INDENT+INDENT +"long   time;\n");
			sb.append(INDENT +INDENT+INDENT +"long   date;\n");
			sb.append(INDENT +INDENT+INDENT +"String s = new String();\n");
			sb.append(INDENT +INDENT+INDENT +"switch (field.name) {\n");
	        // Cases are appended directly into the switch being built, one per field in layout
	        // order.
	        segment.visitFields(new ProtobufGetterFieldVisitor(sb),null);
			sb.append(INDENT +INDENT+INDENT +"}\n");
			sb.append(INDENT +INDENT+INDENT +"}\n");
			sb.append(INDENT +INDENT+INDENT +"};\n");
			sb.append(INDENT +INDENT+INDENT + "segment.visitFields("+st.name()+"getter, txn);\n");
			// handle variable data
			if (st.hasVariableLength && (
				st.name().startsWith("I")  ||  st.name().startsWith("Z") ||  !st.name().startsWith("O"))) {
					// Reached for variable-length types whose name does not start with O. The
					// emitted code places the variable data after the fixed part, at offset hl; if
					// the segment buffer is shorter than hl plus the content length, a copy sized
					// hl plus the byte string size is filled and re-added to the transaction. E.g.
					// hl 40, content length 10, buffer 45: a 50-byte copy receives the 10 bytes at
					// offset 40.
					sb.append(INDENT +INDENT+INDENT + "if ("+ st.name()+ ".has"+st.name()+"VariableData()) { \n");
			 		sb.append(INDENT +INDENT+INDENT +INDENT +"int hl = segment.getInvariantLength(); \n");
			 		sb.append(INDENT +INDENT+INDENT +INDENT +"ByteString bs = "+ st.name()+ ".get"+ st.name()+"VariableData(); \n");
			 		sb.append(INDENT +INDENT+INDENT +INDENT +"int vdl = (int)" + st.name()+ ".get"+ st.name()+"ContentLength(); \n");
					sb.append(INDENT +INDENT+INDENT +INDENT + "byte[] buf = txn.getSegment(SegmentType."+ st.name()+"); \n");
					sb.append(INDENT +INDENT+INDENT +INDENT + "int bl = buf.length; \n");
			 		sb.append(INDENT +INDENT+INDENT +INDENT +"if (bl < hl + vdl) {  \n");
			 		sb.append(INDENT +INDENT+INDENT +INDENT +INDENT +"buf = Arrays.copyOf(buf, hl+bs.size());  \n");
			 		sb.append(INDENT +INDENT+INDENT +INDENT +INDENT +"bs.copyTo(buf, 0, hl, vdl);   \n");
			 		sb.append(INDENT +INDENT+INDENT +INDENT +INDENT +"txn.addSegment(SegmentType."+ st.name()+", buf); \n");
			 		sb.append(INDENT +INDENT+INDENT +INDENT +"}  \n");
			 		sb.append(INDENT +INDENT+INDENT +INDENT +"else \n");
			 		sb.append(INDENT +INDENT+INDENT +INDENT +INDENT +"bs.copyTo(buf, hl);  \n");
		 		sb.append(INDENT +INDENT+INDENT + "} \n");
			}


			sb.append(INDENT +INDENT+ "}\n");
			
        }
        sb.append(" \n");
		sb.append(INDENT + "}\n");
		sb.append("}\n");
        
		return sb.toString();
	}
	
    /**
     * A Visitor for generating Java code for the get Fields.
     */
    static class ProtobufGetterFieldVisitor implements Field.Visitor {
        /**
         * Shared builder owned by generateJavaGetter; cases are appended in place.
         */
        StringBuilder sb;
  
		ProtobufGetterFieldVisitor(StringBuilder sb) {
            this.sb = sb;
        }

        @Override
        public void visitField(Field field, Transaction txn) {
            // Fields ending in seg_id_version get no case, matching the schema, where
            // ProtobufFieldVisitor gives them no proto field.
            if (field.name.endsWith("seg_id_version")) return;
            sb.append(INDENT + INDENT + INDENT +INDENT);  sb.append("case \"" + field.name + "\":\n");
            // Text fields are assigned to s, Time to time, Date to date, and all others to value.
            // These are the locals declared in the generated visitor. Bit data, a bytes field of
            // the proto, is copied into the field as it is.
            sb.append(INDENT + INDENT + INDENT +INDENT+INDENT);  sb.append("if (" + field.segmentType + "." + fieldGetter("has", field.name) + ") {\n");
            sb.append(INDENT + INDENT + INDENT +INDENT+INDENT+ INDENT);
    		// Branch order mirrors ProtobufFieldVisitor: a text codec without bit data maps to a
    		// proto string, bit data to bytes, and everything else, time and date included, to
    		// double, which is why time and date are cast to long here.
    		if (!field.format.forBitData && field.informat instanceof TextFieldCodec) {
    			sb.append("s = "+field.segmentType + ".");
                sb.append(fieldGetter("get", field.name) + ";\n");
                sb.append(INDENT + INDENT + INDENT +INDENT+INDENT+ INDENT);
                sb.append("field.encodeText(txn, s);\n");
    		}
    		else if (field.format.forBitData) {
    			sb.append("field.setByteArray(txn, "+field.segmentType + ".");
                sb.append(fieldGetter("get", field.name) + ".toByteArray(), 0);\n");
    		}
    		else if (field.informat.isTime) {
    			sb.append("time = (long)"+field.segmentType + ".");
                sb.append(fieldGetter("get", field.name) + ";\n");
                sb.append(INDENT + INDENT + INDENT +INDENT+INDENT+ INDENT);
                sb.append("field.encodeMilliTime(txn, time);\n");
    		}
    		else if (field.informat.isDate) {
    			sb.append("date = (long)"+field.segmentType + ".");
                sb.append(fieldGetter("get", field.name) + ";\n");
                sb.append(INDENT + INDENT + INDENT +INDENT+INDENT+ INDENT);
                sb.append("field.encodeMilliTime(txn, date);\n");
    		}
    		else {
    			sb.append("value = "+field.segmentType + ".");
                sb.append(fieldGetter("get", field.name) + ";\n");
                sb.append(INDENT + INDENT + INDENT +INDENT+INDENT+ INDENT);
                sb.append("field.encodeDouble(txn, value);\n");
    		}
            sb.append(INDENT +INDENT + INDENT +INDENT+INDENT+ "}\n");
            sb.append(INDENT +INDENT + INDENT +INDENT+INDENT+ "break;\n");
        }
     
        /**
         * Builds the protobuf Java accessor for a snake_case field name: parts are split on
         * underscores, leading digits of each part are kept, the next character is upper-cased and
         * the rest copied, e.g. get with txn_amt_3ds gives getTxnAmt3Ds(). A part made only of
         * digits is copied as is; an empty part, from a leading or doubled underscore, makes
         * charAt(0) throw.
         */
        private String fieldGetter(String mt, String fieldName) {
            String[] fieldParts = fieldName.split("_");
            StringBuilder sb = new StringBuilder();
            sb.append(mt);
            for (String fieldPart : fieldParts) {
                int index = 0;
                while (Character.isDigit(fieldPart.charAt(index))) {
                    index++;
                    // Stops at the end of an all-digit part so charAt is never read past it.
                    if (index >= fieldPart.length()) break;
                }
                if (index > 0)

                    sb.append(fieldPart.substring(0, index));
                if (index < fieldPart.length()) {
                    sb.append(fieldPart.substring(index, index + 1).toUpperCase());

                    if (fieldPart.length() > index + 1)
                        sb.append(fieldPart.substring(index + 1));

                }
            }
            sb.append("()");
            return sb.toString();
        }
    }
    
    
	/**
	 * Builds the ProtobufJavaSetter source: setProtobufVals fills one builder per covered segment
	 * from the transaction's field values, sets each into a reused Transaction builder and returns
	 * the serialized bytes. The builders are instance fields reused on every call, hence the
	 * synchronized method in the output.
	 */
	public static String generateJavaSetter() {
		MessageAPI api = MessageAPI.getDefault();
		StringBuilder sb = new StringBuilder();

		sb.append("package "+ PROTOBUF_PACKAGE +";\n");
		sb.append("import java.io.ByteArrayOutputStream;\n");
		sb.append("import java.io.IOException;\n");
		sb.append("import java.util.Arrays;\n");
        sb.append("import com.google.protobuf.ByteString;\n");
		sb.append("import com.ralnoro.finance.fraud.transaction.Segment;\n");
		sb.append("import com.ralnoro.finance.fraud.transaction.SegmentType;\n");
		sb.append("import com.ralnoro.finance.fraud.transaction.Transaction;\n");
		sb.append("import com.ralnoro.finance.fraud.transaction.field.Field;\n");
		sb.append("import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.TransactionProtos.*;\n");
		sb.append("public class ProtobufJavaSetter {\n");
		sb.append("private com.ralnoro.finance.fraud.transaction.protobuf.msgapi.TransactionProtos.Transaction.Builder "+
			"transBuilder = com.ralnoro.finance.fraud.transaction.protobuf.msgapi.TransactionProtos.Transaction.newBuilder();\n");

		// Declares a builder field for every segment the setter visitor will fill; both keep
		// fixed-length segments and variable-length ones whose type name starts with I, Z, O or V,
		// as ProtobufSegmentVisitor does, so the rule must be changed in all three together.
		Segment.Visitor declareBuilders = new Segment.Visitor() {
			@Override
			public void visitSegment(Segment segment, Transaction txn) {
				Boolean foundV = false;
				if (segment.type.hasVariableLength) {
					if (segment.type.name().startsWith("I")  ||  segment.type.name().startsWith("Z") ||			  
						  segment.type.name().startsWith("O")  ||  segment.type.name().startsWith("V"))
						foundV = true;
					else
					return;
				}
				sb.append("private "+ segment.type + ".Builder " + segment.type + "Builder = " + segment.type +".newBuilder();\n");
				}
		};	
		api.visitSegments(declareBuilders, null);
		sb.append("public synchronized byte[] setProtobufVals(Transaction txn) throws IOException{\n");
		// Clearing drops segments set by the previous call, so a segment absent from this
		// transaction is not carried over into its bytes.
		sb.append("transBuilder.clear();\n");
	    // declare Segment;
	    sb.append("Segment segment;\n");

		// Generate assignment statements for the field values.
		ProtobufSetterSegmentVisitor visitor = new ProtobufSetterSegmentVisitor(sb);
		// Emits one guarded block per segment in API order; each block sets its segment on
		// transBuilder.
		api.visitSegments(visitor, null);
		sb.append("ByteArrayOutputStream bos = new ByteArrayOutputStream();\n");
		sb.append("transBuilder.build().writeTo(bos);\n");
		sb.append("return bos.toByteArray();\n");
		
		sb.append("}\n");
		sb.append("}\n");
		return sb.toString();
	}
	
	
	
	   /**
	     * A Segment Visitor for generating Java code for any segment instance.
	     */
	    static class ProtobufSetterSegmentVisitor implements Segment.Visitor {
	        StringBuilder sb;
	        int count = 0;
	  
			public ProtobufSetterSegmentVisitor(StringBuilder sb) {
	            this.sb = sb;
	        }

	        @Override
	        public void visitSegment(Segment segment, Transaction txn) {
	        	Boolean foundV = false;
				if (segment.type.hasVariableLength) {
					if (segment.type.name().startsWith("I")  ||  segment.type.name().startsWith("Z") ||			  
						  segment.type.name().startsWith("O")  ||  segment.type.name().startsWith("V"))
						foundV = true;
					else
					return;
	        	}
				// At run time a segment the transaction lacks is skipped, leaving that message
				// unset in the cleared transBuilder.
				sb.append("if (null != txn.getSegment(SegmentType."+ segment.type+")) {\n");
				sb.append(INDENT);
	            sb.append("segment = txn.messageApiEncoding.api.getSegment(SegmentType."+segment.type+");\n");
	            sb.append(INDENT);
	            // The builder is reused across calls, so it is cleared before this transaction's
	            // fields are written.
	            sb.append(segment.type+"Builder"+".clear();\n");
	            sb.append(INDENT);
	            sb.append("final Field.Visitor "+segment.type+ "setter = new Field.Visitor() {\n");
	            sb.append(INDENT);
	            sb.append("public void visitField(Field field, Transaction txn) { \n");
	            sb.append(INDENT);
	            // Missing fields are never set, so their optional proto field stays absent and the
	            // getter's has check skips them.
	            sb.append("if (field.isMissing(txn)) return;\n");
	            sb.append(INDENT);
	            sb.append("switch (field.name) {\n");
                segment.visitFields(new ProtobufSetterFieldVisitor(sb),txn);
	            sb.append(INDENT);
	            sb.append("}\n"); // switch
	            sb.append(INDENT);
	            sb.append("}\n");  // Field.Visitor Class Def ends
	            sb.append(INDENT);
	            sb.append("};\n");
	            sb.append(INDENT);
	            sb.append( "segment.visitFields("+segment.type+"setter" +", txn);\n");

	            if (segment.type.hasVariableLength && (
    				segment.type.name().startsWith("I")  ||  segment.type.name().startsWith("Z") ||  !segment.type.name().startsWith("O"))) {
	            	// Reached for variable-length types whose name does not start with O. The
	            	// emitted code reads the length from the segment's length field and, when it
	            	// is positive, copies that many bytes following the invariant part, e.g. hl 40
	            	// and vl 10 copy bytes 40 through 49 into the variable data field.
	            	sb.append(INDENT +  "int vl = 0;\n");
    	            sb.append(INDENT +  "Field f = segment.getVariableLengthField();\n");
    	            sb.append(INDENT +  "if (f != null && txn.hasSegment(SegmentType." + segment.type + "))\n");
    	            sb.append(INDENT + INDENT+  "vl = f.decodeInt(txn);\n");
    	       	    sb.append(INDENT +  "if (vl > 0) {\n");
    	       	   	sb.append(INDENT +  INDENT +"int hl = segment.getInvariantLength();\n");
    	            sb.append(INDENT + INDENT+ "byte[] buf = txn.getSegment(SegmentType." + segment.type + ");\n");
    	            sb.append(INDENT + INDENT +"ByteString bs=ByteString.copyFrom(buf, hl, vl); \n");
    	            sb.append(INDENT + INDENT+  segment.type + "Builder.set"+segment.type+ "VariableData(bs);\n");
 	            	sb.append(INDENT +  "}\n");
	            }

	            sb.append(INDENT);
	            // Same naming as the getter: RRR gives transBuilder.setRrr(RRRBuilder), passing
	            // the builder rather than a built message.
	            String sName = segment.type.name().toLowerCase();
                sName= sName.substring(0, 1).toUpperCase() + sName.substring(1);
	            sb.append("transBuilder.set"+sName+ "(" + segment.type + "Builder);\n");
	            sb.append("}\n");
	        }
	    }
	    
	    /**
	     * A Visitor for generating Java code for the set Fields.
	     */
	    static class ProtobufSetterFieldVisitor implements Field.Visitor {
	        StringBuilder sb;
	  
			ProtobufSetterFieldVisitor(StringBuilder sb) {
	            this.sb = sb;
	        }

	        @Override
	        public void visitField(Field field, Transaction txn) {
	            // Same skip as the getter and the schema, so every case has a matching proto
	            // field.
	            if (field.name.endsWith("seg_id_version")) return;
	            sb.append(INDENT);
	            sb.append(INDENT);  sb.append("case \"" + field.name + "\":\n");
	            sb.append(INDENT);
	            sb.append(INDENT);
	            sb.append(INDENT);
	    		// getFieldSetter leaves each setter call open and the branch closes it with the
	    		// decoded value; text is trimmed, and time and date pass milliseconds into a field
	    		// the schema declares as double.
	    		if (!field.format.forBitData && field.informat instanceof TextFieldCodec) {
	                sb.append(getFieldSetter(field.segmentType,field.name) + "field.decodeTrim(txn));\n");
	    		} 
	    		else if (field.format.forBitData) {
	    			// Bit data goes into a buffer sized by the field length at generation time and
	    			// is wrapped as a ByteString; the braces scope the bytes local to this case so
	    			// cases for other bit fields can declare it again.
	    			sb.append("{ byte[] bytes = new byte[" + field.getLength() + "];\n");
		            sb.append(INDENT);
		            sb.append(INDENT);
		            sb.append(INDENT);
		            sb.append("field.getByteArray(txn, bytes, 0);\n");
		            sb.append(INDENT);
		            sb.append(INDENT);
		            sb.append(INDENT);
		            sb.append(getFieldSetter(field.segmentType,field.name)+ " com.google.protobuf.ByteString.copyFrom(bytes)); }\n");
	    		}
	    		else if (field.informat.isTime || field.informat.isDate) {
	                sb.append(getFieldSetter(field.segmentType,field.name) + "field.decodeMilliTime(txn));\n");
	    		}
	    		else {
	                sb.append(getFieldSetter(field.segmentType,field.name) + "field.decodeDouble(txn));\n");
	    		}
	            sb.append(INDENT);
	            sb.append(INDENT);
	            sb.append(INDENT);
	            sb.append("break;\n");
	        }
	     
	        /**
	         * Same name conversion as fieldGetter, but prefixed with the segment's builder name
	         * and ending in an open parenthesis, e.g. RRR and txn_amt give RRRBuilder.setTxnAmt(
	         * for the caller to finish.
	         */
	        private String getFieldSetter(SegmentType st, String fieldName) {
	            String[] fieldParts = fieldName.split("_");
	            StringBuilder sb = new StringBuilder();
	            sb.append(st +"Builder.set");
	            for (String fieldPart : fieldParts) {
	                int index = 0;
	                while (Character.isDigit(fieldPart.charAt(index))) {
	                    index++;
	                    if (index >= fieldPart.length()) break;
	                }
	                if (index > 0)
	      
	                    sb.append(fieldPart.substring(0, index));
	                if (index < fieldPart.length()) {
	                    sb.append(fieldPart.substring(index, index + 1).toUpperCase());
	      
	                    if (fieldPart.length() > index + 1)
	                        sb.append(fieldPart.substring(index + 1));
	      
	                }
	            }
	            sb.append("(");
	            return sb.toString();
	        }
	    }

	    
	    /**
	     * Writes only the getter source to a fixed workspace path; the schema and setter text are
	     * not written here, and an I/O failure is only printed.
	     */
	    public static void main(String[] args)
	    {
	        try 
	        {
	        	System.out.print("Test");
	    		// generate the Protobuf getter source
	            Path getterPath = Paths.get("c:/Users/developer/workspace_f1rapt44/f1rapt44/sas.finance.fraud.transaction/Source/Java/" + PROTOBUF_PACKAGE.replace('.', '/'), "ProtobufJavaGetter.java");
	    		Files.write(getterPath, generateJavaGetter().getBytes());
	        } 
	        catch (IOException e) 
	        {
	            e.printStackTrace();
	        }
	    }
	    
	/**
	 * Builds the proto2 schema: segment messages first, then a Transaction message with one
	 * optional field per emitted segment, named by the lower-cased type and numbered from 1 in
	 * visit order, so RRR visited first becomes rrr = 1. Because tags follow layout order,
	 * reordering or filtering segments renumbers them and changes the wire format.
	 */
	public static String generateProtobufFile() {
		MessageAPI api = MessageAPI.getDefault();
		StringBuilder sb = new StringBuilder();
		sb.append("syntax = \"proto2\";\n");
		sb.append("package msgapi;\n");
		// These options make protoc emit TransactionProtos in this same package, where the
		// generated getter and setter reference it by full name.
		sb.append("option java_package=\"" +PROTOBUF_PACKAGE+ "\";\n");
		sb.append("option java_outer_classname=\""+PROTOBUF_CLASS+"\";\n");

		// Generate message definitions from the definitions of the segment layouts.
		ProtobufSegmentVisitor visitor = new ProtobufSegmentVisitor(sb);
		api.visitSegments(visitor, null);
		
		// Generate the top level Transaction Message Definition; 
		sb.append("message Transaction {\n");
		int count = 1;
		for (String segment : visitor.segments) {
			sb.append(INDENT);
			sb.append("optional ");
			sb.append(segment);
			sb.append(" ");
			sb.append(segment.toLowerCase());
			sb.append(" = " + count++ +";\n");
		}
		sb.append("}\n");
		return sb.toString();
	}

	/**
	 * A Segment Visitor for generating Protocol Buffer definitions for any segment instance.
	 */
	static class ProtobufSegmentVisitor implements Segment.Visitor {
		StringBuilder sb;
		/**
		 * Type names in the order their messages were emitted; generateProtobufFile reads this
		 * after the visit to build the Transaction message.
		 */
		final ArrayList<String> segments = new ArrayList<String>();

		public ProtobufSegmentVisitor(StringBuilder sb) {
			this.sb = sb;
		}

		@Override
		public void visitSegment(Segment segment, Transaction txn) {
			// variable length segments are only handled for I, Z, O and V segment types
			if (segment.type.hasVariableLength) {
				if (segment.type.name().startsWith("I")  ||  segment.type.name().startsWith("Z") ||			  
					  segment.type.name().startsWith("O")  ||  segment.type.name().startsWith("V"))
					;
				else
				return;
        	}
			segments.add(segment.type.toString());
			sb.append("message " + segment.type + " {\n");
			ProtobufFieldVisitor pfv = new ProtobufFieldVisitor(sb);
			segment.visitFields(pfv, txn);
			// The variable data bytes take the next free tag, since pfv.count already points past
			// the last field, e.g. three numbered fields give variable_data = 4; a variable-length
			// segment without a length field gets no such entry.
			if (segment.type.hasVariableLength) {
				Field f = segment.getVariableLengthField();
				if(f != null) {
					sb.append(INDENT);
                    sb.append("optional bytes  " +segment.type.name().toLowerCase()+"_variable_data " + " = " + pfv.count +";\n");
				}
			}
			
			sb.append("}\n");
		}
	}

	/**
	 * A Visitor for generating Protocol Buffer definitions for field instances.
	 */
	static class ProtobufFieldVisitor implements Field.Visitor {
		StringBuilder sb;
		/**
		 * Next tag number; it starts at 1 because protobuf tags must be positive, and
		 * ProtobufSegmentVisitor reads it after the visit.
		 */
		private int count = 1;

		public ProtobufFieldVisitor(StringBuilder sb) {
			this.sb = sb;
		}

		@Override
		public void visitField(Field field, Transaction txn) {
			// seg_id_version fields consume no tag, so the tags stay consecutive.
			if (field.name.endsWith("seg_id_version"))
				return;
			sb.append(INDENT);
			sb.append("optional ");
			// Only three proto types are used: string for text codecs without bit data, bytes for
			// bit data, and double for everything else.
			if (!field.format.forBitData && field.informat instanceof TextFieldCodec)
				sb.append("string ");
			else if (field.format.forBitData) 
				sb.append("bytes ");
			else
				sb.append("double ");
			sb.append(field.name);
			sb.append(" = " + count++  + ";\n");
		}
	}
}
