/*
 * Stand-in for Chronicle Map 2.x's error listeners (see net.openhft.chronicle.map.ChronicleMapBuilder).
 */
package net.openhft.chronicle.hash;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ChronicleHashErrorListeners {
    private ChronicleHashErrorListeners() {
    }

    /** Logs each error. */
    public static ChronicleHashErrorListener error() {
        final Logger logger = Logger.getLogger(ChronicleHashErrorListeners.class.getName());
        return (message, cause) -> logger.log(Level.SEVERE, message, cause);
    }
}
