// Stand-in for the GIS server's exception helpers (host code that can't be had here).
package com.esri.arcgis.discovery.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    /** True when the exception or one of its causes is an instance of type. */
    public static boolean contains(Throwable e, Class<?> type) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }

    /** True when the message of the exception or of one of its causes holds text. */
    public static boolean containsMessage(Throwable e, String text) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null && t.getMessage().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The stack trace with its causes. */
    public static String getExceptionString(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
