/*
 * Demonstrates the transaction library by building transactions segment by segment, setting and
 * reading fields by name, decoding a file, exchanging a request and reply over a socket, and
 * writing to a temporary file. main runs the demos in a fixed order. File and socket IOExceptions
 * are reported so the later demos still run, but a mismatched value throws AssertionError and ends
 * the run.
 */
package com.ralnoro.finance.fraud.transaction.examples;

import com.ralnoro.finance.fraud.transaction.LengthCodec;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class Examples
{
	/**
	 * Scratch buffer shared by several demos; decodeTrim appends to it, so each caller first sets
	 * its length to 0, otherwise text from an earlier demo would end up in the result.
	 */
	static StringBuilder builder = new StringBuilder(20);;

	public static void main(String[] args)
	{

		basicFieldManipulation();

		try { fileRead("foo.bin"); } catch(IOException e)
		{
			System.out.println("Reading a transaction file failed.  Do you have a transaction file?");
		}

		try { writeTransactionToSocket(); } catch(IOException e)
		{
			System.out.println("Write to socket failed.  Do you have a FSM OSE running?");
		}

		writeToFile();

		writeCurrency();

		initialDateParse();

		System.out.println("Examples completed normally.");
	}

	//
	//  Set and read back text and numeric field values.
	//
	public static void basicFieldManipulation()
	{
		Transaction txn = new Transaction();

		// Field methods read and write the bytes that txn.getSegment returns for their segment
		// type, so the segment is added before any of its fields are touched.
		txn.addSegment(SegmentType.SMH);

		// limitless number of ways to manipulate a field.
		Field f = txn.getApi().getField("smh_acct_type");

		f.setString(txn, "abcdefghijkl");  // we're about to test truncation!

		builder.setLength(0);
		f.decodeTrim(txn, builder);
		assertEquals("ab", builder.toString()); // that's right, at this point the field is nothing but 'ab'

		txn.addSegment(SegmentType.RRR);
		Field score = txn.getApi().getField("rrr_score_1");
		score.setLong(txn, 500);


		long result = score.getLong(txn);

		// setLong writes through the field's format codec and getLong reads through its informat,
		// so this round trip checks that the two agree on 500.
		assertEquals(500l, result);
	}
	//
	//  Read a transaction from a file.
	//
	public static void fileRead(String filename) throws IOException
	{
		File f = new File(filename);
		FileInputStream fis = new FileInputStream(f);
		try {
		BufferedInputStream inStream = new BufferedInputStream(fis);


		// The buffered wrapper is passed to sniff, and decode reads from that same wrapper.
		MessageCodec codec = MessageCodec.sniff(inStream);


		// decode into a transaction using the default MessageApiEncoding
		Transaction trans = new Transaction(MessageApiEncoding.getDefault());
		codec.decode(inStream, trans);
		} finally {
			fis.close();
		}
	}
	//
	// setup a connection to write a Transaction to a socket, then read the response
	//
	public static void writeTransactionToSocket() throws UnknownHostException, IOException
	{
		// Needs a listener on localhost port 5018; if none accepts, the constructor throws and
		// main reports the failure.
		Socket connection = new Socket("localhost", 5018);
		try {

		Transaction txn = new Transaction();
		txn.addSegment(SegmentType.SMH);
		txn.addSegment(SegmentType.SCC);

		txn.getApi().getField("smh_resp_req").setString(txn, "1"); // 1 = response required
		txn.getApi().getField("smh_tran_type").setString(txn, "CMD");

		Field f = txn.getApi().getField("scc_cmd_code");
		f.setString(txn, "0"); 	// 0 = ping ...  never use this in production.

		TransactionWriter writer =
			new TransactionWriter(connection.getOutputStream());

		writer.write(txn);

		// could now wait for a return response
		BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
		// Same two-byte length prefix and naked segment codec as the writer's default, so the
		// reply is read with the framing the request was written in.
		TransactionCodec transactionCodec = new PrependLengthTransactionCodec(LengthCodec.PREPEND2,
				SegmentCodec.NAKED);
		// Decodes into the same txn that was sent, repeating while decode returns false.
		while (!transactionCodec.decode(txn, bis)) {
			continue;
		}

		Field rtnCode = txn.getApi().getField("smh_rtn_code");
		builder.setLength(0);
		rtnCode.decodeTrim(txn, builder);
		assertEquals("12", builder.toString()); // return code 12 == ping response

		} finally {
		// close the socket
		connection.close();
		}
	}
	//
	// write a Transaction to a File leaving the result in
	// transaction.bin in the java.io.tmpdir directory
	//
	public static void writeToFile()
	{
		String tempDir = System.getProperty("java.io.tmpdir");
		Transaction txn = new Transaction();
		txn.addSegment(SegmentType.SMH);
		txn.addSegment(SegmentType.HOB);
		Field f = txn.getApi().getField("hob_logon_date");
		Field t = txn.getApi().getField("hob_logon_time");

		f.encodeMilliTime(txn,1);
		t.encodeMilliTime(txn,1000);

		File file = new File(tempDir, "transaction.bin");


		System.out.println("Transaction file written to " + file.getAbsolutePath());
		FileOutputStream fos = null;
		TransactionWriter writer = null;

		try
		{
			fos = new FileOutputStream(file);
			// Overrides both writer defaults with ALL content and the NAKED transaction codec,
			// instead of USC and the length-prefix codec used in the socket demo.
			writer = new TransactionWriter(fos,
					MessageContent.ALL,
					TransactionCodec.NAKED);

			writer.write(txn);

		}
		catch(IOException e)
		{
			e.printStackTrace();
			// The stack trace is printed, then the failure becomes an AssertionError, which main
			// does not catch.
			throw new AssertionError("writing to temp file failed.");
		}
		finally
		{
			// Closing the writer closes the adapter and, through it, the FileOutputStream; an
			// error on close is ignored.
			try { if (writer != null) writer.close(); } catch(IOException e) {}
		}

	}
	public static void writeCurrency()
	{
		Transaction txn = new Transaction();
		txn.addSegment(SegmentType.SMH);
		txn.addSegment(SegmentType.AQC);
		Field f = txn.getApi().getField("aqc_bal");

		f.setDouble(txn, 1000.50);

		// 1000.50 is exactly representable as a double, so this exact comparison passes only if
		// the codec returns that same value.
		assertEquals(1000.50, f.getDouble(txn));

		builder.setLength(0);

		f.decodeTrim(txn, builder);

		System.out.println("Balance (as transmitted): " + builder.toString());

		System.out.println("Balance (encoded to a floating point number): "
				+ f.getDouble(txn));

	}
	public static void initialDateParse()
	{
		Transaction txn = new Transaction();
		txn.addSegment(SegmentType.SMH);
		txn.addSegment(SegmentType.HOB);
		Field f = txn.getApi().getField("hob_logon_time");

		f.encodeMilliTime(txn, 0);

		long time = f.decodeMilliTime(txn);

		assertEquals(0, time);

		txn.addSegment(SegmentType.HOB);  // resets the segment as well

		// After the reset the field may read as missing, so it is decoded only when isMissing is
		// false.
		if (!f.isMissing(txn))
		{
			time = f.decodeMilliTime(txn);
		}

		f.encodeMilliTime(txn, 0);
		time = f.decodeMilliTime(txn);

		// A lone blank is not a readable time, so decodeMilliTime must throw
		// NumberFormatException. Returning from the catch is the passing path; falling through
		// reaches the AssertionError.
		f.setString(txn, " ");
		try
		{
			time = f.decodeMilliTime(txn);
		}
		catch(NumberFormatException e)
		{
			return; // exception is expected.  if no exception throw new AssertionError()
		}
		throw new AssertionError("the time we set should have been unparsable.");

	}
	public static void assertEquals(String expected, String actual)
	{
		if (!expected.equals(actual))
			throw new AssertionError("expected \"" + expected + "\" didn't match: " + actual);
	}
	public static void assertEquals(long expected, long actual)
	{
		if (expected != actual)
			throw new AssertionError("expected \"" + expected + "\" didn't match: " + actual);
	}
	/**
	 * Uses exact !=, so NaN never matches, not even NaN against NaN.
	 */
	public static void assertEquals(double expected, double actual)
	{
		if (expected != actual)
			throw new AssertionError("expected \"" + expected + "\" didn't match: " + actual);
	}
}
