// Stand-in for the GIS server's log levels (host code that can't be had here), mapped onto java.util.logging.
package com.esri.arcgis.discovery.logging;

public enum Level {
    SEVERE(java.util.logging.Level.SEVERE),
    INFO(java.util.logging.Level.INFO),
    DEBUG(java.util.logging.Level.FINE),
    STAT(java.util.logging.Level.INFO);

    final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) {
        this.julLevel = julLevel;
    }
}
