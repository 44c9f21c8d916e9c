// Stand-in for the GIS server's install paths (host code that can't be had here):
// etc, logs and stats under the system property discovery.home (default: stubs).
package com.esri.arcgis.discovery.util;

import java.io.File;

public class PathFinder {

    private static String underHome(String dir) {
        return new File(System.getProperty("discovery.home", "stubs"), dir).getPath();
    }

    /** Every caller passes create = false, so nothing is created here. */
    public static String getEtcDir(boolean create) {
        return underHome("etc");
    }

    public static String getDefaultLogHomeDir() {
        return underHome("logs");
    }

    public static String getDefaultStatsDir() {
        return underHome("stats");
    }
}
