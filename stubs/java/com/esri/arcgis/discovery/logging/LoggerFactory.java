// Stand-in for the GIS server's logger factory (host code that can't be had here): one logger per
// name, written through java.util.logging; the host's log, etc and stats folders are not used here.
package com.esri.arcgis.discovery.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoggerFactory {
    private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    public static Logger getLogger(String name, String logHomeDir, String etcDir, String statsDir) {
        return loggers.computeIfAbsent(name, Logger::new);
    }

    public static Logger getSoapLogger(String logHomeDir, String etcDir, String statsDir) {
        return getLogger("soap", logHomeDir, etcDir, statsDir);
    }
}
