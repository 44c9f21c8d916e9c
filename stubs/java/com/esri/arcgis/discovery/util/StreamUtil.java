// Stand-in for the GIS server's stream helpers (host code that can't be had here).
// Each writer closes the stream it writes to, so a GZIPOutputStream gets its trailer.
package com.esri.arcgis.discovery.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtil {

    public static void writeToStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    public static void writeBytesToStream(byte[] bytes, OutputStream out) throws IOException {
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    public static void writeStringToStream(String value, OutputStream out) throws IOException {
        writeBytesToStream(value.getBytes(StandardCharsets.UTF_8), out);
    }

    /** Reads contentLength bytes, or the whole stream when contentLength is -1. */
    public static byte[] readBytesFromStream(InputStream in, int contentLength) throws IOException {
        if (contentLength >= 0) {
            byte[] bytes = new byte[contentLength];
            new DataInputStream(in).readFully(bytes);
            return bytes;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeToStream(in, out);
        return out.toByteArray();
    }

    public static String readStringFromStream(InputStream in) throws IOException {
        return new String(readBytesFromStream(in, -1), StandardCharsets.UTF_8);
    }
}
