/*
 * Converts chosen fields of a transaction, in place, from one field codec to another. start scans
 * every segment of the message API and records the fields whose input codec name matches
 * sourceCodec, ignoring case. Next to each one it records a target codec that FieldCodecs returns
 * for the same offset and the targetCodec name. execute then walks the transaction's segments and
 * has each source codec convert its bytes into the paired target format. start must run first,
 * because the per-type arrays are still empty until then.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodecs;

import java.beans.ConstructorProperties;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ConvertFieldType extends Action {
	private static final Logger logger = Logger
			.getLogger(ConvertFieldType.class);

	/**
	 * Parallel arrays indexed by segment-type ordinal: entry j of the codec row is the target for
	 * field j of the field row.
	 */
	private final Field[][] sourceFieldsByType;
	private final FieldCodec[][] targetCodecsByType;
	private final String sourceCodec;
	private final String targetCodec;

	/**
	 * Constructs a ConvertFieldType action.
	 * 
	 * @param sourceCodec
	 *            - codec of source field
	 * @param targetCodec
	 *            - codec of target field
	 */
	@ConstructorProperties({ "sourceCodec", "targetCodec" })
	public ConvertFieldType(final String sourceCodec, final String targetCodec) {
		this.sourceCodec = sourceCodec;
		this.targetCodec = targetCodec;
		this.sourceFieldsByType = new Field[SegmentType.SEGMENT_TYPE_COUNT][];
		this.targetCodecsByType = new FieldCodec[SegmentType.SEGMENT_TYPE_COUNT][];
	}

	@Override
	public void start(final StartContext ctx) {
		final MessageAPI api = ctx.getMessageApiEncoding().api;

		StringBuilder log = null;
		if (logger.isTraceEnabled()) {
			log = new StringBuilder(100);
		}
		for (final SegmentType type : SegmentType.values()) {
			final int o = type.ordinal();
			// Defaults to empty arrays, so types missing from the API, or with no matching fields,
			// are skipped by execute.
			this.sourceFieldsByType[o] = Field.EMPTY_FIELD_ARRAY;
			this.targetCodecsByType[o] = FieldCodec.EMPTY_ARRAY;

			final Segment seg = api.getSegment(type);
			if (seg == null) {
				continue;
			}
			final Field[] fields = seg.getFields();
			final ArrayList<Field> src = new ArrayList<Field>(fields.length);
			final ArrayList<FieldCodec> tgt = new ArrayList<FieldCodec>(
					fields.length);
			for (final Field field : fields) {
				final FieldCodec fc = field.informat;
				if (fc.getName().equalsIgnoreCase(this.sourceCodec)) {
					if (log != null) {
						log.append(field.name).append(" ");
					}
					src.add(field);
					// Target codec placed at the same offset; the assert below, active only with
					// assertions enabled, requires equal widths so the conversion fits in place.
					final FieldCodec tc = FieldCodecs.get(fc.offset, this.targetCodec);
					assert tc.w == fc.w;
					tgt.add(tc);
				}
			}
			if (!src.isEmpty()) {
				this.sourceFieldsByType[o] = src.toArray(new Field[src.size()]);
				this.targetCodecsByType[o] = tgt
						.toArray(new FieldCodec[tgt.size()]);
			}
		}
		if (log != null) {
			logger.trace(log);
		}
	}

	@Override
	public void execute(final Transaction txn) {
		for (final SegmentType type : SegmentType.values()) {
			final byte[] buf = txn.getSegment(type);
			// Segments absent from the transaction are skipped.
			if (buf == null) {
				continue;
			}
			final int o = type.ordinal();
			final Field[] src = this.sourceFieldsByType[o];
			final int srcLen = src.length;
			if (srcLen == 0) {
				continue;
			}
			final FieldCodec[] tgt = this.targetCodecsByType[o];

			for (int i = 0; i < srcLen; i++) {
				final Field f = src[i];
				// Rewrites the field's bytes in buf, using the transaction's current encoding and
				// context.
				f.informat.convert(tgt[i], buf,
						txn.messageApiEncoding.encoding, txn.context);
			}
		}
	}

}
