/*
 * Carries request/response exchanges between this JVM and one SAS process over a shared-memory
 * buffer. submit writes a task into the buffer through the output stream and hands the written
 * bytes to the other side. It then blocks for the reply and decodes it from the same buffer
 * through the input stream, so both streams share one ByteBuffer and its position and limit. For
 * the first channel, waitForSAS reads the start-up metadata; further channels come from
 * forkNewChannel on an already-connected channel. Optional tracing copies each request and reply
 * into a file named after the shared-memory key.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.io.ByteBufferInputStream;
import com.ralnoro.finance.fraud.engine.io.ByteBufferOutputStream;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.annotation.CheckForNull;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.log4j.Logger;

@ThreadSafe
public class SASSharedMemoryChannel extends OSEChannel {
	private static final Logger logger = Logger.getLogger(SASSharedMemoryChannel.class);

	/**
	 * Tracing needs both trace-level logging for this class and the system property traceSASOutput
	 * set to true; the static flag is cleared for later channels once a trace file cannot be
	 * opened.
	 */
	private static boolean traceOutput = logger.isTraceEnabled() && Boolean.getBoolean("traceSASOutput");

	private final SharedMemorySAS sas;
	private final SharedMemoryBuffer sharedMemoryBuffer;
	private final ByteBuffer byteBuffer;
	private final ByteBufferOutputStream ostream;
	private final ByteBufferInputStream istream;
	private BufferedOutputStream file;

	@SuppressWarnings("resource")
	SASSharedMemoryChannel(SharedMemorySAS sas, SharedMemoryBuffer buf) {
		this.sas = sas;
		this.sharedMemoryBuffer = buf;
		// Both streams wrap this one buffer; getByteBuffer may first wait up to the reply timeout
		// if an earlier call on the buffer timed out.
		this.byteBuffer = buf.getByteBuffer(sas.config.replyTimeoutMillis);
		this.ostream = new ByteBufferOutputStream(byteBuffer);
		this.istream = new ByteBufferInputStream(byteBuffer);
		// Copies the SAS instance's codec at construction; startSAS later replaces it with the
		// codec built from SAS metadata.
		codec = sas.codec;
		if (traceOutput) {
			try {
				// The trace file is named after the numeric key, e.g. key 5000 gives 5000.bin,
				// resolved against the working directory.
				file = new BufferedOutputStream(new FileOutputStream(buf.getKey() + ".bin"));
			} catch (FileNotFoundException e) {
				logger.warn("Could not enable tracing", e);
				traceOutput = false;
			}
		}
	}

	public long getSharedMemoryKey() {
		return sharedMemoryBuffer.getKey();
	}

	/**
	 * Builds the channel for the new buffer first, then has this channel's connected buffer start
	 * another SAS process on it; startNewSAS returns only after the new process has answered, so
	 * the returned channel is ready for submit.
	 */
	synchronized SASSharedMemoryChannel forkNewChannel(SharedMemoryBuffer buf) {
		SASSharedMemoryChannel channel = new SASSharedMemoryChannel(sas, buf);
		int pid = sharedMemoryBuffer.startNewSAS(buf, sas.config.forkTimeoutMillis);
		logger.info("Forked new SAS process pid=" + pid + " shmkey=" + buf.getKey());
		return channel;
	}

	@Override
	public synchronized void submit(Object o) {
		SASTask t = (SASTask) o;
		// Clearing and setting the limit to capacity lets the task write from position zero across
		// the whole region; the position it leaves is the request length sent by submitByteBuffer.
		ByteBuffer bb = sharedMemoryBuffer.getByteBuffer(sas.config.replyTimeoutMillis);
		bb.clear();
		bb.limit(bb.capacity());
		t.write(ostream, sas.format, sas.content);
		if (traceOutput) {
			try {
				// Request bytes run from zero to position, the end of what the task wrote.
				for (int i = 0; i < bb.position(); i++) {
					file.write(bb.get(i));
				}
				file.flush();
			} catch (IOException x) {
				logger.warn("Encountered error while writing to trace file.", x);
			}
		}
		sharedMemoryBuffer.submitByteBuffer(sas.config.writeTimeoutMillis);
		sharedMemoryBuffer.waitForResponse(sas.config.replyTimeoutMillis);
		if (traceOutput) {
			try {
				// After waitForResponse the limit is the reply length, so this copies exactly the
				// reply.
				for (int i = 0; i < bb.limit(); i++) {
					file.write(bb.get(i));
				}
				file.flush();
			} catch (IOException x) {
				logger.warn("Encountered error while writing to trace file.", x);
			}
		}
		// istream reads the reply from position zero up to the limit set by waitForResponse.
		t.decode(istream, codec);
	}

	private void shutdownSAS() {
		logger.debug(this + " closing");
		// Sends an empty request (position zero) and waits for its reply; skipped when the buffer
		// never received a response or is already closed.
		if (sharedMemoryBuffer.isConnected()) {
			sharedMemoryBuffer.getByteBuffer(sas.config.replyTimeoutMillis).clear();
			sharedMemoryBuffer.submitByteBuffer(sas.config.writeTimeoutMillis);
			sharedMemoryBuffer.waitForResponse(sas.config.replyTimeoutMillis);
		}
		logger.info(this + " closed");
	}

	@Override
	public synchronized void close() {
		try {
			shutdownSAS();
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException x) {
					logger.warn("Encountered error while closing trace file.", x);
				}
			}
			sharedMemoryBuffer.closeAndStuff();
		}
	}

	@Override
	public String toString() {
		return sharedMemoryBuffer.toString();
	}

	@CheckForNull
	synchronized SASMetadata waitForSAS() throws IOException {
		// The start-up timeout is configured in seconds but the native wait takes milliseconds,
		// e.g. 60 becomes 60000.
		sharedMemoryBuffer.waitForResponse(sas.config.startSASTimeoutSecs * 1000);
		logger.info(this + " connected");
		// A zero-length first reply yields null; otherwise the reply bytes are parsed as SAS
		// metadata.
		if (byteBuffer.limit() > 0) {
			return new SASMetadata(sas.database, new DataInputStream(istream));
		}
		return null;
	}

	@Override
	public boolean isValid() {
		return sharedMemoryBuffer.isConnected();
	}
}
