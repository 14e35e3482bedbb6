/*
 * Talks to one Redis server through a Jedis pool that is built on the first connect and reused
 * until shutdown. Each connect borrows one Jedis from the pool, and closing the returned
 * connection hands it back. A synchronous connection sends each command and returns its reply. A
 * pipeline connection queues commands and returns Jedis Response objects, which hold values only
 * after flush and are read through await. Jedis failures are wrapped in ConnectException.
 */
package com.ralnoro.finance.fraud.engine.meh.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.exceptions.JedisException;

/**
 * A Redis server, reached through the Jedis client: connections that send each command and wait
 * for its answer, or that queue commands and send them together.
 */
public class Redis {
    /**
     * Host and port are read only when the pool is built, so changing them after the first connect
     * has no effect until shutdown drops the pool.
     */
    private String host = "localhost";
    private int port = 6379;
    /**
     * Null until the first jedis() call and again after shutdown; both are guarded by this
     * object's lock.
     */
    private JedisPool pool;

    /** Could not reach the server, or it failed a command. */
    public static class ConnectException extends Exception {
        private static final long serialVersionUID = 1L;

        ConnectException(final Throwable cause) {
            super(cause);
        }
    }

    /** Commands on keys and values of bytes; closing hands the connection back. */
    public interface Connection extends AutoCloseable {
        Object get(byte[] key) throws ConnectException;

        Object set(byte[] key, byte[] value) throws ConnectException;

        Object del(byte[] key) throws ConnectException;

        @Override
        void close();
    }

    /** Each command answers with its result: the value of get, or null. */
    public interface SynchronousConnection extends Connection {
    }

    /** Each command answers with its future answer, known after flush through await. */
    public interface PipelineConnection extends Connection {
        void flush() throws ConnectException;

        Object await(Object future) throws ConnectException;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public boolean supportsPipeline() {
        return true;
    }

    /**
     * Synchronized so that concurrent first callers build a single pool. A failed borrow, for
     * example when the server is unreachable, surfaces as ConnectException.
     */
    private synchronized Jedis jedis() throws ConnectException {
        if (pool == null) pool = new JedisPool(host, port);
        try {
            return pool.getResource();
        } catch (JedisException e) {
            throw new ConnectException(e);
        }
    }

    public SynchronousConnection synchronousConnect() throws ConnectException {
        // The anonymous connection holds this one borrowed Jedis, so it must be closed to return
        // it to the pool.
        final Jedis jedis = jedis();
        return new SynchronousConnection() {
            @Override
            public Object get(final byte[] key) throws ConnectException {
                try {
                    // Returns the stored bytes, or null when the key is absent.
                    return jedis.get(key);
                } catch (JedisException e) {
                    throw new ConnectException(e);
                }
            }

            @Override
            public Object set(final byte[] key, final byte[] value) throws ConnectException {
                try {
                    return jedis.set(key, value);
                } catch (JedisException e) {
                    throw new ConnectException(e);
                }
            }

            @Override
            public Object del(final byte[] key) throws ConnectException {
                try {
                    return jedis.del(key);
                } catch (JedisException e) {
                    throw new ConnectException(e);
                }
            }

            @Override
            public void close() {
                jedis.close();
            }
        };
    }

    public PipelineConnection pipelineConnect() throws ConnectException {
        final Jedis jedis = jedis();
        // The pipeline is bound to this Jedis, and its commands are queued on the client side
        // until flush.
        final Pipeline pipeline = jedis.pipelined();
        return new PipelineConnection() {
            @Override
            public Object get(final byte[] key) {
                // The returned Response has no value yet; pass it to await after flush.
                return pipeline.get(key);
            }

            @Override
            public Object set(final byte[] key, final byte[] value) {
                return pipeline.set(key, value);
            }

            @Override
            public Object del(final byte[] key) {
                return pipeline.del(key);
            }

            @Override
            public void flush() throws ConnectException {
                try {
                    // Sends every queued command and reads all their replies, which fills the
                    // Responses handed out earlier.
                    pipeline.sync();
                } catch (JedisException e) {
                    throw new ConnectException(e);
                }
            }

            @Override
            public Object await(final Object future) throws ConnectException {
                try {
                    // The future must be a Response returned by this connection's get, set or del.
                    // Any other object fails the cast with an exception that is not wrapped.
                    return ((Response<?>) future).get();
                } catch (JedisException e) {
                    throw new ConnectException(e);
                }
            }

            @Override
            public void close() {
                jedis.close();
            }
        };
    }

    /**
     * After shutdown the next connect builds a new pool from the current host and port.
     */
    public synchronized void shutdown() {
        if (pool != null) pool.close();
        pool = null;
    }

    @Override
    public String toString() {
        return "redis://" + host + ":" + port;
    }
}
