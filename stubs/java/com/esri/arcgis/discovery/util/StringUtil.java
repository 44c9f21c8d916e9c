// Stand-in for the GIS server's string helpers (host code that can't be had here).
package com.esri.arcgis.discovery.util;

import java.util.Locale;

public class StringUtil {
    public enum NormalizationType {
        LOWER, UPPER
    }

    public static final NormalizationType LOWER = NormalizationType.LOWER;
    public static final NormalizationType UPPER = NormalizationType.UPPER;

    /** Changes the case without regard to the machine's locale; null stays null. */
    public static String normalize(String value, NormalizationType type) {
        if (value == null) {
            return null;
        }
        return type == NormalizationType.UPPER ? value.toUpperCase(Locale.ENGLISH) : value.toLowerCase(Locale.ENGLISH);
    }
}
