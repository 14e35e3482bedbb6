/*
 * Writes transactions to a java.io.OutputStream by wrapping it in an adapter for the library's own
 * OutputStream interface and handing that adapter to a TransactionCodec, which encodes the chosen
 * MessageContent. Unless a constructor overrides them, content is USC and the codec is a two-byte
 * length prefix over naked segments.
 */
package com.ralnoro.finance.fraud.transaction.examples;

import com.ralnoro.finance.fraud.transaction.LengthCodec;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.Bytes;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import java.io.IOException;
import java.io.OutputStream;

public class TransactionWriter
{
	OutputStreamAdapter adapter;
	MessageContent content = MessageContent.USC;
	TransactionCodec transactionCodec = new PrependLengthTransactionCodec(LengthCodec.PREPEND2,
			SegmentCodec.NAKED);
	MessageCodec messageCodec;

	public TransactionWriter(OutputStream out)
	{
		this.adapter = new OutputStreamAdapter(out);
	}

	public TransactionWriter(OutputStream out, MessageContent content)
	{
		this.content = content;
		this.adapter = new OutputStreamAdapter(out);
	}

	public TransactionWriter(OutputStream out, MessageContent content,
			TransactionCodec transactionCodec)
	{
		this.content = content;
		this.transactionCodec = transactionCodec;
		this.adapter = new OutputStreamAdapter(out);
	}

	public void write(Transaction txn) throws IOException
	{
		// Each call encodes one whole transaction; nothing is flushed here, so buffering depends
		// on the wrapped stream.
		transactionCodec.encode(adapter, txn, content);
	}

	public void close() throws IOException
	{
		adapter.close();
	}

	public static class OutputStreamAdapter implements
			com.ralnoro.finance.fraud.transaction.util.OutputStream
	{


		OutputStream out;

		public OutputStreamAdapter(OutputStream out)
		{
			this.out = out;
		}
		/**
		 * write a 4 byte big endian int
		 */
		public void writeInt(int val) throws IOException
		{
			Bytes.writeInt(out, val);

		}
		/**
		 * write an array of bytes in sequence to this object
		 */
		public void write(byte[] source, int offset, int length) throws IOException
		{
			out.write(source, offset, length);
		}
		/**
		 * write 2 byte big endian short
		 */
		public void writeUnsignedShort(int val) throws IOException
		{
			// Big-endian order: the low byte is kept and the high byte is written first, so 0x1234
			// writes 0x12 then 0x34. write(int) keeps only the low eight bits, so bits above 16
			// are dropped.
			byte b = (byte)val;
			val >>= 8;
			out.write(val);
			out.write(b);
		}
		public void close() throws IOException
		{
			out.close();
		}
	}

}
