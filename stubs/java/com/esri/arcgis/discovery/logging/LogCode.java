// Stand-in for the GIS server's log message codes (host code that can't be had here).
package com.esri.arcgis.discovery.logging;

public interface LogCode {

    String message();

    /** A code that carries its own message text. */
    class DebugLogCode implements LogCode {
        private final String message;

        public DebugLogCode(String message) {
            this.message = message;
        }

        public String message() {
            return message;
        }
    }
}
