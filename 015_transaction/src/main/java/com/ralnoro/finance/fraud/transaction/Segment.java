/*
 * Describes one segment layout: its eight-character identifier, type, sort order and ordered Field
 * array. From these it derives the fixed byte length and locates the id/version field and, for
 * variable types, the variable-data-length field. Lengths can be computed from raw bytes or from a
 * stream, so codecs can size a record before reading it. initialize and print walk the fields
 * against the transaction's buffer for this type, and the Validator visitor counts fields that
 * fail isValid.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.Field;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public final class Segment {
	public final int staticLength;
	public final String identifier;
	public final Field segIdVersion;
	public final SegmentType type;
	public final Field[] fields;
	public final String acronym;
	public final Field variableDataLength;
	public final int sortOrder;

	/**
	 * Matches whole field names case-insensitively and demands exactly one hit; zero or several
	 * matches raise AssertionError, so a layout missing the field fails at construction.
	 */
	private static Field find(Field[] fields, String regex) {
		final Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Field rv = null;
		for(final Field field : fields)
			if(p.matcher(field.name).matches())
				if(rv != null)
					throw new AssertionError("multiple fields match: " + rv + " and " + field);
				else
					rv = field;
		if(rv == null)
			throw new AssertionError("regex '" + regex + "' not found in: " + Arrays.toString(fields));
		return rv;
	}

	public Segment(String identifier, SegmentType type, int sortOrder, Field[] fields) {
		assert identifier.length() == 8;
		this.identifier = identifier;
		this.type = type;
		this.acronym = type.name();
		this.sortOrder = sortOrder;
		this.fields = fields;
		segIdVersion = find(fields, "..._seg_id_version");
		assert segIdVersion.getLength() == 8;
		// Only types flagged hasVariableLength need a variable-data-length field; for the rest it
		// stays null, which is what isVariableLength tests.
		this.variableDataLength = type.hasVariableLength ? find(fields, "..._variable_data_length") : null;
		// staticLength is the sum of all field widths, e.g. fields of 8, 4 and 20 bytes give 32.
		int len = 0;
		for(final Field f : this.fields)
			len += f.getLength();
		this.staticLength = len;
	}

	public int getLength() {
		return staticLength;
	}

	public Field getVariableLengthField() {
		return variableDataLength;
	}

	public boolean isVariableLength() {
		return variableDataLength != null;
	}

	public boolean isSMH() {
		return type == SegmentType.SMH;
	}

	/**
	 * Total length is the static part plus the value the variable-length field's informat reads,
	 * e.g. 32 + 15 = 47.
	 */
	public int getLength(InputStream input, Encoding encoding, TransactionContext ctx) throws IOException {
		int rv = staticLength;
		if(isVariableLength())
			rv += variableDataLength.informat.peekInt(input, encoding, ctx);
		return rv;
	}

	public int getLength(byte[] bytes, Encoding encoding, TransactionContext ctx) {
		int rv = staticLength;
		if(isVariableLength())
			rv += variableDataLength.informat.decodeInt(bytes, encoding, ctx);
		return rv;
	}

	public String getIdentifier() {
		return identifier;
	}



	public void initialize(byte[] buf, Encoding encoding) {
		for(final Field field : fields)
			field.format.initialize(buf, encoding);
	}

	/**
	 * Fields are written into txn.getSegment(type), so the transaction must already hold a buffer
	 * for this type; the id/version field gets the identifier instead of a default.
	 */
	public void initialize(final Transaction txn) {
		final Field.Visitor initializer = new Field.Visitor() {
			private final Encoding encoding = txn.getEncoding();
			@Override
			public void visitField(Field field, Transaction txn) {
				if(field == segIdVersion)
					field.setString(txn, identifier);
				else
					field.initialize(txn.getSegment(type), encoding, txn.context);
			}
		};

		this.visitFields(initializer, txn);
	}

	public Field[] getFields() {
		return this.fields;
	}

	public void visitFields(Field.Visitor fieldVisitor, Transaction txn) {
		Field[] fields = getFields();
		for(final Field field : fields)
			fieldVisitor.visitField(field, txn);
	}

	@Override
	public String toString() {
		return acronym + ":" + getIdentifier();
	}

	public static interface Visitor {
		void visitSegment(Segment segment, Transaction txn);
	}

	public static class Validator implements Visitor, Field.Visitor {
		private static final Logger logger = Logger.getLogger(Validator.class);

		public Appendable writer;
		public int invalidFieldCount;

		/**
		 * The writer field doubles as an in-use marker, so one Validator can't run two validations
		 * at once. A segment the transaction lacks counts as valid; otherwise this returns true
		 * only when no field failed.
		 */
		public boolean validateSegment(Segment segment, Transaction txn, Appendable writer) {
			assert this.writer == null : "not thread safe!";
			if(!txn.hasSegment(segment.type))
				return true;

			try {
				this.writer = writer;
				this.invalidFieldCount = 0;
				segment.visitFields(this, txn);
				return this.invalidFieldCount == 0;
			} finally {
				this.writer = null;
			}
		}

		private void appendInvalid(Field field) {
			try {
				writer.append("invalid value for field " + field);
			} catch (IOException e) {
				logger.error("", e);
			}
		}

		@Override
		public void visitField(Field field, Transaction txn) {
			if(!field.isValid(txn, txn.context)) {
				appendInvalid(field);
				invalidFieldCount++;
			}
		}

		@Override
		public void visitSegment(Segment segment, Transaction txn) {
			segment.visitFields(this, txn);
		}
	}

	public void print(final StringBuilder sb, final Transaction txn) {
		final Field.Visitor printer = new Field.Visitor() {
			@Override
			public void visitField(Field field, Transaction txn) {
				final int prev = sb.length();
				sb.append(field.name);
				int len = sb.length() - prev;
				// Pads the name with spaces to 30 columns; names of 30 or more characters get no
				// padding.
				while(len++ < 30)
					sb.append(" ");
				field.printValue(sb, txn);
				sb.append("\n");
			}
		};
		for(final Field f : this.getFields())
			printer.visitField(f, txn);
	}
}
