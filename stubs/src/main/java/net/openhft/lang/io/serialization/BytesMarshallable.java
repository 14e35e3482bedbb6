/*
 * Stand-in for OpenHFT Lang 6's BytesMarshallable (see net.openhft.lang.io.Bytes): an entry of a
 * persisted map that writes and reads itself.
 */
package net.openhft.lang.io.serialization;

import net.openhft.lang.io.Bytes;

public interface BytesMarshallable {
    void readMarshallable(Bytes in) throws IllegalStateException;

    void writeMarshallable(Bytes out);
}
