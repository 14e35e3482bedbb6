/*
 * Stand-in for OpenHFT Lang 6's Bytes, as the map stand-in beside it (ChronicleMapBuilder) hands
 * it to the entries it reads and writes: Chronicle Map 2.x, which the project's code is written
 * against, cannot map files on Java 17. Only the members the project calls.
 */
package net.openhft.lang.io;

/** Where an entry writes itself or reads itself from. */
public interface Bytes {
    short readShort();

    int readInt();

    byte readByte();

    void readFully(byte[] bytes);

    void writeShort(int v);

    void writeInt(int v);

    void write(int b);

    void write(byte[] bytes);
}
