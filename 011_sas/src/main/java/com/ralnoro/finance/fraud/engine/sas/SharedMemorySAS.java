/*
 * Runs a pool of SAS processes that score transactions, each reached through its own shared-memory
 * channel. Start-up claims one free shared-memory key per channel and launches the first process
 * with environment settings naming its key. It waits for that process to send metadata, builds the
 * message codec from it, and then has the first channel fork one more process per remaining key.
 * Ready channels sit in a bounded blocking queue: submit borrows one, patches the response-request
 * byte of the transaction's SMH segment, sends a ScoreTask and returns the channel. Redeploying
 * builds a new instance that shares the config, key counter, database and codec and starts a fresh
 * pool.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import io.netty.util.internal.ConcurrentSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class SharedMemorySAS extends AbstractSAS {
	static final Logger logger = Logger.getLogger(SharedMemorySAS.class);

	/**
	 * One codec instance is shared by all SharedMemorySAS objects; its segment codec fits CQV
	 * segments to the metadata's CQV length.
	 */
	private final static BufferTransactionCodec bufferTransactionCodec = new BufferTransactionCodec(
			new SasSegmentCodec());

	final TransactionCodec format;

	final MessageContent content;

	final SharedMemorySASConfig config;

	private final ConcurrentSet<Process> processes;
	/**
	 * Reset to config.sharedMemoryKey in start(ServerContext) and advanced by each key attempt; a
	 * redeployed instance shares this counter, so its keys follow on from those already tried.
	 */
	private final AtomicLong keyCnt;
	private BlockingQueue<OSEChannel> availableChannels;
	private SASSharedMemoryChannel[] channels;
	private SASMetadata metadata;
	MessageCodec codec;
	/**
	 * Byte index of the response-request field inside the SMH segment, read from metadata at
	 * start-up.
	 */
	private int smhRespReqOffset;
	public MEHDatabase database;

	public SharedMemorySAS() {
		config = new SharedMemorySASConfig();
		format = bufferTransactionCodec;
		content = MessageContent.OSE;
		keyCnt = new AtomicLong(-1);
		processes = new ConcurrentSet<>();
	}

	private final ElapsedTimeStats channelContentionStat = new ElapsedTimeStats(
		OSEStats.WellKnownName.SAS_WAIT.name, "Elapsed wait times and error count waiting for an available SAS channel.");

	@Override
	public void accept(Stat.Visitor v) {
		v.visit(channelContentionStat);
	}

	public SharedMemorySASConfig getConfig() {
		return config;
	}

	@Override
	public SharedMemorySAS redeploy(DeploymentId deploymentId) throws IOException {
		return new SharedMemorySAS(this);
	}

	private SharedMemorySAS(SharedMemorySAS shmSAS) throws IOException {
		super(shmSAS);
		this.config = shmSAS.config;
		this.content = shmSAS.content;
		this.keyCnt = shmSAS.keyCnt;
		this.database = shmSAS.database;
		this.codec = shmSAS.codec;
		this.format = shmSAS.format;
		this.processes = new ConcurrentSet<>();
		// Capacity equals startCount, which is also the number of channels, so the queue can hold
		// every channel at once.
		this.availableChannels = new ArrayBlockingQueue<>(config.startCount, config.fair);
		this.channels = new SASSharedMemoryChannel[config.startCount];
		start();
	}

	@Override
	public SASMetadata getSASMetadata() {
		assert metadata != null;
		return metadata;
	}

	@Override
	public void start(ServerContext ctx) throws Exception {
		this.database = ctx.ose.meh.database;
		this.availableChannels = new ArrayBlockingQueue<>(config.startCount, config.fair);
		this.channels = new SASSharedMemoryChannel[config.startCount];
		// Key allocation restarts at the configured base key on each full start.
		keyCnt.set(config.sharedMemoryKey);
		start();
		super.start(ctx);
	}

	private void start() throws IOException {
		long time = System.nanoTime();
		logger.debug("starting");
		// With startCount zero no process is launched and the queue stays empty, so each submit
		// times out waiting for a channel.
		if (config.startCount > 0) {
			if (config.loopback)
				throw new TransactionExecutionException("TODO");
			else
				startSAS();
		}
		time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - time);
		logger.info("started, elapsed=" + formatInterval(time));
	}

	/**
	 * Formats as minutes:seconds.millis, e.g. 75250 ms: min 1, sec 75 minus 60 = 15, ms 75250
	 * minus 75000 = 250, giving 01:15.250; the assert expects under one hour.
	 */
	private static String formatInterval(long elapsedMillis) {
		TimeUnit millisTimeUnit = TimeUnit.MILLISECONDS;
		assert millisTimeUnit.toHours(elapsedMillis) == 0;
		long min = millisTimeUnit.toMinutes(elapsedMillis);
		long sec = millisTimeUnit.toSeconds(elapsedMillis);
		long ms = elapsedMillis - TimeUnit.SECONDS.toMillis(sec);
		sec -= TimeUnit.MINUTES.toSeconds(min);
		return String.format("%02d:%02d.%03d", min, sec, ms);
	}

	private OSEChannel channel() throws InterruptedException {
		// optimize for successful fast case
		try {
			// A non-blocking poll comes first so the uncontended case skips the timing stat; only
			// waits that actually happen are recorded.
			OSEChannel rv = availableChannels.poll();
			if (rv != null)
				return rv;
			long t = channelContentionStat.nanoTime();
			// Null here means the configured wait elapsed with every channel busy.
			rv = availableChannels.poll(config.awaitSASChannelNanos, TimeUnit.NANOSECONDS);
			if (rv != null) {
				channelContentionStat.addElapsedTime(t);
				return rv;
			} else
				throw new SASTimeoutException(
					Utils.formatNanos(config.awaitSASChannelNanos) + " passed waiting for a SAS channel");
		}
		catch (RuntimeException e) {
			// Failures, including the timeout thrown above, are counted in the contention stat
			// before being rethrown.
			channelContentionStat.error(e);
			throw e;
		} catch (Error e) {
			channelContentionStat.error(e);
			throw e;
		}
	}

	/**
	 *
	 * @param txn
	 *            is the request to score.
	 * @param submit
	 *            selects the response request sent to SAS.
	 * @throws InterruptedException
	 */
	@Override
	public void submit(ServerTransaction txn, SASAction.Type submit) throws InterruptedException {
		byte[] smh = txn.getSegment(SegmentType.SMH);
		// The original byte is saved so the transaction's SMH segment is restored after scoring,
		// whether or not it succeeds.
		byte prev = smh[smhRespReqOffset];
		OSEChannel ch = channel();
		try {
			// The encoded request kind for this action type, picked by its ordinal, goes into the
			// single-byte field.
			smh[smhRespReqOffset] = encodedRespReq[submit.ordinal()]; // Response_Request
			ch.submit(new ScoreTask(this, txn));
		} finally {
			smh[smhRespReqOffset] = prev;
			// The channel returns to the queue even if submit threw, so a failed exchange does not
			// shrink the pool.
			availableChannels.put(ch);
		}
	}

	/**
	 * Restores the interrupt flag before converting to an IOException subtype, so callers further
	 * up still see the interruption.
	 */
	private static void sleep(long millis) throws InterruptedIOException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt(); // set flag
			throw new InterruptedIOException();
		}
	}

	/**
	 * Logs, at fatal level, whatever the exited process left readable on its output stream, in
	 * chunks sized by available().
	 */
	private static void dumpInputStream(Process process) throws IOException {
		InputStream is = process.getInputStream();
		int avail;
		while ((avail = is.available()) > 0) {
			byte[] bytes = new byte[avail];
			is.read(bytes);
			logger.fatal("\n" + new String(bytes));
		}
		is.close();
	}

	private void startSAS() throws IOException {
		SharedMemoryBuffer[] bufs = new SharedMemoryBuffer[channels.length];
		boolean started = false;
		try {
			// Each channel tries up to sharedMemoryKeyNumRetry consecutive keys, moving on
			// whenever ConfigurationException reports a key in use.
			for (int i = 0; i < bufs.length; i++) {
				boolean createdShmBuffer = false;
				for (int j = 0; j < config.sharedMemoryKeyNumRetry; ++j) {
					long shmKeyId = keyCnt.getAndIncrement();
					try {
						bufs[i] = new SharedMemoryBuffer(shmKeyId);
						createdShmBuffer = true;
						break;
					} catch (ConfigurationException e) {
						logger.debug("Shared memory key:" + shmKeyId + " is already in use");
					}
				}

				if (!createdShmBuffer) {
					// Reports the range just tried, e.g. with the counter at 5010 after 10 retries
					// the message names 5000-5010.
					final long endKey = keyCnt.get(), beginKey = endKey - config.sharedMemoryKeyNumRetry;
					throw new ConfigurationException(
							"Could not find unused shared memory key: " + beginKey + "-" + endKey);
				}
			}

			// start the first process
			SASProcessBuilder spb = config.processBuilder;
			Map<String, String> env = spb.getEnv();
			env.put("METHOD", "SHM");
			// Only the first buffer's key goes to the launched process; the other processes are
			// started later through forkNewChannel.
			env.put("SHM_KEYS", "" + bufs[0].getKey());
			env.put("OSE_MSG_ENCODING", Encoding.DEFAULT.charsetName);
			env.put("LOG_PATTERN", "%nrstr(" + config.processBuilder.getLogPattern() + ")");
			SharedMemoryBuffer rootBuffer = bufs[0];
			SASSharedMemoryChannel rootChannel = new SASSharedMemoryChannel(this, rootBuffer);
			Process process = spb.getProcessBuilder(rootBuffer.getKey()).start();
			// Recorded so that a failed start-up or shutdown can destroy it.
			processes.add(process);
			// check for exit value, if something goes wrong sas may terminate immediately
			sleep(config.startSasExitValueCheckDelayMillis);
			try {
				// exitValue throws IllegalThreadStateException while the process still runs;
				// getting a code means SAS exited during start-up, so its output is logged and
				// start-up fails.
				int rc = process.exitValue();
				dumpInputStream(process);
				throw new ConfigurationException("SAS exited, see the SAS log, rc=" + rc); // TODO: parse Log for Errors.
			} catch (IllegalThreadStateException e) {
				// not terminated
				assert metadata == null; // dup startSAS() call?
				// Blocks up to the start-up timeout for the first reply; the next lines read
				// metadata.apie, so any exception there ends start-up through the cleanup below.
				metadata = rootChannel.waitForSAS();
				codec = new MessageCodec(format, metadata.apie);
				smhRespReqOffset = metadata.apie.smh_resp_req.offset;
				assert codec.apie.smh_resp_req.length == 1;

				channels[0] = rootChannel;
				// Forks run one after another from the root channel, each waiting until its new
				// process answers before the next starts.
				for (int i = 1; i < channels.length; ++i) {
					channels[i] = rootChannel.forkNewChannel(bufs[i]);
				}
				// Every channel, including the root, gets the metadata-based codec before being
				// queued, replacing the one copied in its constructor.
				for (OSEChannel ch : channels) {
					ch.codec = codec;
					availableChannels.add(ch);
				}
				started = true;
			}
		} finally {
			// On failure every started process is destroyed and every allocated buffer released;
			// null entries are buffers never created because the key search failed first.
			if (!started) {
				for (Process p : processes) {
					p.destroy();
				}
				for (SharedMemoryBuffer buf : bufs) {
					if (buf != null)
						buf.closeAndStuff();
				}
			}
		}
	}

	private void shutdownNow() {
		// Closes idle channels, then every channel in the array; a channel closed twice skips the
		// shutdown exchange because its buffer reports not connected, and closeAndStuff does
		// nothing the second time.
		for (OSEChannel ch; (ch = availableChannels.poll()) != null;) {
			ch.close();
		}
		for (SASSharedMemoryChannel ch : channels) {
			if (ch != null)
				ch.close();
		}
	}

	@Override
	public void shutdown() {
		// Waits for each channel to come back, closing it as it arrives; if a wait times out or
		// the thread is interrupted, the rest are closed at once by shutdownNow, and processes are
		// destroyed at the end either way.
		int cnt = channels.length;
		while (cnt > 0) {
			try {
				OSEChannel ch = availableChannels.poll(config.awaitSASChannelNanos, TimeUnit.NANOSECONDS);
				if (ch != null) {
					ch.close();
					cnt--;
					continue;
				} else {
					shutdownNow();
					break;
				}
			} catch (InterruptedException e) {
				shutdownNow();
				Thread.currentThread().interrupt();
				break;
			}
		}
		for (Process p : processes) {
			p.destroy();
		}
	}

	/**
	 * Fits CQV segments to the metadata length: a shorter one is decoded as sent and the
	 * difference skipped, e.g. 40 sent with 64 expected decodes 40 then skips 24; a longer one is
	 * decoded only up to the expected length and its variable-length field set to that length
	 * minus the segment's fixed length.
	 */
	static final class SasSegmentCodec extends SegmentCodec {
		@Override
		protected int decode(InputStream ch, Transaction txn, Segment seg, int segmentLength) throws IOException {
			SegmentType type = seg.type;
			if (type == SegmentType.CQV) {
				ServerTransaction stxn = (ServerTransaction) txn;
				int cqvLen = stxn.sas.getSASMetadata().cqvLength;
				if (segmentLength < cqvLen) { // shorter than the CQV length: decode what was sent, then skip the
												// remaining difference
					int rv = super.decode(ch, txn, seg, segmentLength);
					ch.skip(cqvLen - segmentLength);
					return rv;
				} else if (segmentLength > cqvLen) { // longer than the CQV length: cut the segment to the CQV length
					int rv = super.decode(ch, txn, seg, cqvLen);
					seg.getVariableLengthField().setLong(txn, cqvLen - seg.getLength());
					return rv;
				}
			}
			return super.decode(ch, txn, seg, segmentLength);
		}
	}

	/**
	 * Decodes segments until the reply stream has no bytes left, returning false as soon as the
	 * segment codec returns 0.
	 */
	private final static class BufferTransactionCodec extends TransactionCodec {
		BufferTransactionCodec(SegmentCodec segmentCodec) {
			super(segmentCodec);
		}

		@Override
		public boolean decode(Transaction txn, InputStream istream) throws IOException {
			while (istream.available() > 0) {
				if (segmentCodec.decode(istream, txn) == 0) {
					return false;
				}
			}
			return true;
		}
	}
}
