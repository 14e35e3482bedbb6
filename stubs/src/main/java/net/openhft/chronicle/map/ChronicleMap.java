/*
 * Stand-in for Chronicle Map 2.x's ChronicleMap (see ChronicleMapBuilder): Chronicle Map 2.x cannot
 * map files on Java 17, where the project runs.
 */
package net.openhft.chronicle.map;

import java.io.Closeable;
import java.util.concurrent.ConcurrentMap;

/** A concurrent map that may be kept in a file; closing it writes the file whole. */
public interface ChronicleMap<K, V> extends ConcurrentMap<K, V>, Closeable {
    @Override
    void close();
}
