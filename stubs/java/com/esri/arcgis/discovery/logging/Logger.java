// Stand-in for the GIS server's logger (host code that can't be had here), over java.util.logging.
package com.esri.arcgis.discovery.logging;

public class Logger {
    private final java.util.logging.Logger logger;

    Logger(String name) {
        logger = java.util.logging.Logger.getLogger(name);
    }

    /** Logs the code's message followed by the values; a Throwable among them is logged as the cause. */
    public void log(Level level, LogCode code, Object... values) {
        StringBuilder message = new StringBuilder(code.message());
        Throwable thrown = null;
        for (Object value : values) {
            if (value instanceof Throwable) {
                thrown = (Throwable) value;
            } else {
                message.append(' ').append(value);
            }
        }
        logger.log(level.julLevel, message.toString(), thrown);
    }

    public void debug(String message) {
        log(Level.DEBUG, new LogCode.DebugLogCode(message));
    }
}
