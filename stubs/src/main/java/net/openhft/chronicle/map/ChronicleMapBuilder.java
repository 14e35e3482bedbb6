/*
 * Stand-in for Chronicle Map 2.x's ChronicleMapBuilder. Chronicle Map 2.x, which the project's code
 * is written against, maps its files through a JDK-internal method that Java 17 no longer has, so
 * it cannot persist there. This replacement keeps the map in memory; a persisted one also keeps a
 * file of every change (entries writing themselves through BytesMarshallable), read back when the
 * file is opened again, and written anew, whole, on close. Only the members the project calls.
 */
package net.openhft.chronicle.map;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.openhft.chronicle.hash.ChronicleHashErrorListener;
import net.openhft.lang.io.Bytes;
import net.openhft.lang.io.serialization.BytesMarshallable;

/**
 * Sizing and lock-timeout settings are accepted and ignored, whereas Chronicle Map 2.x uses them
 * to size its off-heap segments and to bound how long it waits for a segment lock. Here the map is
 * a ConcurrentHashMap. Its put, putIfAbsent and remove each append a record to the file: an op
 * byte, the key, then the value for a put. Opening the file replays those records in order, so a
 * later remove undoes an earlier put.
 */
public final class ChronicleMapBuilder<K, V> {
    private static final int PUT = 1, REMOVE = 2;
    private final Class<K> keyClass;
    private final Class<V> valueClass;
    private ChronicleHashErrorListener errorListener = (message, cause) -> { };

    private ChronicleMapBuilder(final Class<K> keyClass, final Class<V> valueClass) {
        this.keyClass = keyClass;
        this.valueClass = valueClass;
    }

    public static <K, V> ChronicleMapBuilder<K, V> of(final Class<K> keyClass, final Class<V> valueClass) {
        return new ChronicleMapBuilder<K, V>(keyClass, valueClass);
    }

    /** A sizing hint; the map grows as needed. */
    public ChronicleMapBuilder<K, V> entries(final long entries) {
        return this;
    }

    public ChronicleMapBuilder<K, V> averageKeySize(final double size) {
        return this;
    }

    public ChronicleMapBuilder<K, V> averageValueSize(final double size) {
        return this;
    }

    public ChronicleMapBuilder<K, V> lockTimeOut(final long time, final TimeUnit unit) {
        return this;
    }

    public ChronicleMapBuilder<K, V> errorListener(final ChronicleHashErrorListener listener) {
        this.errorListener = listener;
        return this;
    }

    /** A map in memory only. */
    public ChronicleMap<K, V> create() {
        return new Impl(null);
    }

    /** A map kept in the file, with what the file held. */
    public ChronicleMap<K, V> createPersistedTo(final File file) throws IOException {
        final Impl map = new Impl(file);
        if (file.length() > 0) map.read();
        map.rewrite();
        return map;
    }

    private <T> T read(final Class<T> type, final Bytes in) throws ReflectiveOperationException {
        final java.lang.reflect.Constructor<T> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        final T t = c.newInstance();
        ((BytesMarshallable) t).readMarshallable(in);
        return t;
    }

    private static Bytes bytes(final DataInputStream in, final DataOutputStream out) {
        return new Bytes() {
            private <T> T io(final IO<T> io) {
                try {
                    return io.run();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override public short readShort() { return io(in::readShort); }
            @Override public int readInt() { return io(in::readInt); }
            @Override public byte readByte() { return io(in::readByte); }
            @Override public void readFully(final byte[] b) { io(() -> { in.readFully(b); return null; }); }
            @Override public void writeShort(final int v) { io(() -> { out.writeShort(v); return null; }); }
            @Override public void writeInt(final int v) { io(() -> { out.writeInt(v); return null; }); }
            @Override public void write(final int b) { io(() -> { out.write(b); return null; }); }
            @Override public void write(final byte[] b) { io(() -> { out.write(b); return null; }); }
        };
    }

    private interface IO<T> {
        T run() throws IOException;
    }

    private final class Impl extends ConcurrentHashMap<K, V> implements ChronicleMap<K, V> {
        private static final long serialVersionUID = 1L;
        private final transient File file;
        private transient DataOutputStream journal;
        private transient Bytes out;

        Impl(final File file) {
            this.file = file;
        }

        void read() throws IOException {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                final Bytes b = bytes(in, null);
                while (true) {
                    final int op;
                    try {
                        op = in.readByte();
                    } catch (EOFException e) {
                        return;
                    }
                    try {
                        final K k = ChronicleMapBuilder.this.read(keyClass, b);
                        if (op == PUT) super.put(k, ChronicleMapBuilder.this.read(valueClass, b)); else super.remove(k);
                    } catch (ReflectiveOperationException | UncheckedIOException e) {
                        errorListener.onError("unreadable entry in " + file, e);
                        return;
                    }
                }
            }
        }

        /** Writes the file anew with the entries held; changes are added to it from now on. */
        synchronized void rewrite() throws IOException {
            if (journal != null) journal.close();
            journal = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out = bytes(null, journal);
            for (final Map.Entry<K, V> e : entrySet()) log(PUT, e.getKey(), e.getValue());
            journal.flush();
        }

        private synchronized void log(final int op, final Object key, final Object value) {
            if (journal == null) return;
            try {
                journal.write(op);
                ((BytesMarshallable) key).writeMarshallable(out);
                if (value != null) ((BytesMarshallable) value).writeMarshallable(out);
                journal.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public V put(final K key, final V value) {
            final V rv = super.put(key, value);
            log(PUT, key, value);
            return rv;
        }

        @Override
        public V putIfAbsent(final K key, final V value) {
            final V rv = super.putIfAbsent(key, value);
            if (rv == null) log(PUT, key, value);
            return rv;
        }

        @Override
        public V remove(final Object key) {
            final V rv = super.remove(key);
            if (rv != null) log(REMOVE, key, null);
            return rv;
        }

        @Override
        public synchronized void close() {
            if (file == null) return;
            try {
                rewrite();
                journal.close();
                journal = null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
