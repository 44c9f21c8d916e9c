// Stand-in for the GIS server's install paths (host code that can't be had here):
// etc, logs and stats under the system property discovery.home (default: stubs).
package com.esri.arcgis.discovery.util;

import java.io.File;

public class PathFinder {

    private static String underHome(String dir) {
        return new File(System.getProperty("discovery.home", "stubs"), dir).getPath();
    }

    public static String getEtcDir(boolean create) {
        String etc = underHome("etc");
        if (create) {
            new File(etc).mkdirs();
        }
        return etc;
    }

    public static String getDefaultLogHomeDir() {
        return underHome("logs");
    }

    public static String getDefaultStatsDir() {
        return underHome("stats");
    }
}
