// Stand-in for the GIS server's statistics codes (host code that can't be had here).
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.LogCode;

public enum StatLogCode implements LogCode {
    REQUEST_RECEIVED("Statistics: request received."),
    RESPONSE_TIME("Statistics: response time (s):"),
    WAIT_TIMEDOUT("Statistics: wait for a service instance timed out."),
    WAIT_TIME("Statistics: wait time (s):"),
    FAILED("Statistics: request failed.");

    private final String message;

    StatLogCode(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }
}
