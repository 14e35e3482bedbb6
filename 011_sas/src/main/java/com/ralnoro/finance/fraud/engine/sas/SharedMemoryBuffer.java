/*
 * Wraps one native shared-memory region and its semaphore, exposed to Java as a ByteBuffer
 * returned by native code. The constructor allocates the region for a key and fails if the key is
 * taken. Callers then alternate submitByteBuffer, which hands the bytes up to the current position
 * to the other side, and waitForResponse, which blocks for the answer and sets the limit to the
 * reply length. A native call returning TIMEOUT_RC raises SASTimeoutException and sets a flag, so
 * the next getByteBuffer waits for access again before handing the buffer out. semId, shmId and
 * shmPtr are filled in by native code.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;

import java.nio.ByteBuffer;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.log4j.Logger;

/**
 * A SharedMemoryBuffer is a two-sided (request/response) ByteBuffer backed by native shared memory.
 */
@ThreadSafe
public class SharedMemoryBuffer {

	/**
	 * Return code shared with the native calls that marks a timeout rather than another failure.
	 */
	public static final int TIMEOUT_RC = -465479;

	private static final Logger logger = Logger.getLogger(SharedMemoryBuffer.class);

	static {
		// Loaded once at class initialisation; on failure the library search path is logged and
		// the error rethrown, so the class cannot be used.
		String lib = "jnishm";
		try {
			System.loadLibrary(lib);
		} catch (UnsatisfiedLinkError e) {
			String s = "java.library.path";
			logger.info(s + "=" + System.getProperty(s));
			throw e;
		}
		logger.info("native library \"" + lib + "\" loaded");
	}

	private native long allocateBuffer(long key);

	private native int forkNewSAS(long key, int timeout);

	private native ByteBuffer getByteBufferNative();

	private native int waitForAccess(int timeout);

	private native int sendByteBuffer(int position, int timeout);

	private native void close();

	private final long key;
	private final String stringValue;
	private final ByteBuffer byteBuffer;
	@SuppressWarnings("unused") // used by native code
	private long
		semId,
		shmId,
		shmPtr;

	// Invariant: connected is never made false after being made true, if SAS must be restarted a new SharedMemoryBuffer
	// must be created.
	private volatile boolean connected;
	private boolean closed;
	/**
	 * Set after a timeout so the next getByteBuffer waits until the other side hands access back
	 * before the buffer is reused.
	 */
	private boolean waitForClientAccess = false;

	public SharedMemoryBuffer(long key) {
		this.key = key;
		this.stringValue = ('"' + Long.toString(key) + '"');
		// A negative result is reported as the key being in use, via ConfigurationException, which
		// startSAS catches to try the next key.
		long rc = allocateBuffer(key);
		if (rc < 0) {
			if (logger.isDebugEnabled())
				logger.debug(this + " failed, rc=" + rc);
			throw new ConfigurationException("Shared memory key:" + key + " in use");
		}
		this.byteBuffer = getByteBufferNative();
		if (byteBuffer == null) {
			// Native resources are released before throwing, because the half-built object never
			// reaches its caller.
			closeAndStuff();
			throw new TransactionExecutionException("Could not allocate shared memory");
		}
		logger.info(this + " created, capacity=" + byteBuffer.capacity() + ", semaphore=" + semId + ", addr="
				+ shmPtr);
	}

	/**
	 * Only the timeout code is handled here; any other negative code returns, and callers raise
	 * SharedMemorySASException with the negated code, e.g. -12 becomes 12.
	 */
	private final void throwIfTimeout(int code) {
		if (code == TIMEOUT_RC) {
			waitForClientAccess = true;
			throw new SASTimeoutException("SharedMemoryBuffer encountered a timeout");
		}
	}

	/**
	 * The first call runs native close and returns true; later calls do nothing and return false.
	 */
	public synchronized boolean closeAndStuff() {
		if (!closed) {
			close();
			closed = true;
			return true;
		} else
			return false;
	}

	@Override
	protected void finalize() throws Throwable {
		// Logs only when no explicit close released the memory before garbage collection.
		if (closeAndStuff())
			logger.warn(this + " closed by garbage collection");
		super.finalize();
	}

	/**
	 * @param timeout
	 *            used when waiting for access after an earlier timeout
	 * @return ByteBuffer ready to be written into
	 */
	public ByteBuffer getByteBuffer(int timeout) {
		if (waitForClientAccess) {
			throwIfTimeout(waitForAccess(timeout));
			waitForClientAccess = false;
		}
		return byteBuffer;
	}

	public synchronized void waitForResponse(int timeout) {
		// A non-negative result is the reply length; the buffer is reset to position zero with
		// that limit, so a 120-byte reply is readable from 0 to 120.
		int limit = waitForAccess(timeout);
		if (limit < 0) {
			throwIfTimeout(limit);
			throw new SharedMemorySASException("SAS error in wait for response", -limit);
		}
		// The only place connected becomes true: the first successful response.
		connected = true;
		byteBuffer.clear();
		byteBuffer.limit(limit);
	}

	public synchronized void submitByteBuffer(int timeout) {
		// Only bytes zero to position are sent, e.g. a request written up to position 300 sends
		// 300 bytes; position zero sends an empty request.
		int rc = sendByteBuffer(byteBuffer.position(), timeout);
		if (rc < 0) {
			throwIfTimeout(rc);
			throw new SharedMemorySASException("SAS error while submitting", -rc);
		}
	}

	/**
	 * @param buffer
	 *            the not yet connected buffer for the new process
	 * @param timeout
	 * @return process id of the new SAS process
	 */
	public synchronized int startNewSAS(SharedMemoryBuffer buffer, int timeout) {
		// Called on an already-connected buffer; the native fork gets the new buffer's key, then
		// this waits on the new buffer until the child process first answers.
		assert !buffer.connected;
		int pid = forkNewSAS(buffer.key, timeout);
		if (pid < 0) {
			throwIfTimeout(pid);
			throw new SharedMemorySASException("Unable to start new SAS process", -pid);
		}
		buffer.waitForResponse(timeout);
		return pid;
	}

	public long getKey() {
		return key;
	}

	@Override
	public String toString() {
		return stringValue;
	}

	public synchronized boolean isConnected() {
		return connected && !closed;
	}
}
