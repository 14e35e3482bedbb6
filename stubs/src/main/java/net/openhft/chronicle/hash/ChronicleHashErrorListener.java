/*
 * Stand-in for Chronicle Map 2.x's error listener (see net.openhft.chronicle.map.ChronicleMapBuilder).
 */
package net.openhft.chronicle.hash;

/** Told of an entry of a persisted map that could not be read. */
public interface ChronicleHashErrorListener {
    void onError(String message, Throwable cause);
}
