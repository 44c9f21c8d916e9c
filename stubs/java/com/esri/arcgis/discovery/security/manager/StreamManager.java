// Stand-in for the GIS server's stream manager (host code that can't be had here): a request that asks
// for a stream registers its response under its request ID; the service posts its output back with
// that ID in the X-Stream-Response-ID header, and that body is copied into the registered response.
package com.esri.arcgis.discovery.security.manager;

import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StreamManager {
    private static final String STREAM_RESPONSE_ID_HEADER = "X-Stream-Response-ID";

    private static class Stream {
        final HttpServletResponse response;
        final CountDownLatch merged = new CountDownLatch(1);
        volatile boolean started;

        Stream(HttpServletResponse response) {
            this.response = response;
        }
    }

    private final Map<String, Stream> streams = new ConcurrentHashMap<String, Stream>();

    public boolean isStreamRequest(HttpServletRequest request) {
        return "true".equalsIgnoreCase(request.getParameter("stream"));
    }

    public void writeToResponse(String requestID, HttpServletResponse response) {
        streams.put(requestID, new Stream(response));
    }

    /** The stream response ID that the request carries, or null. */
    public String isStreamResponse(HttpServletRequest request) {
        return request.getHeader(STREAM_RESPONSE_ID_HEADER);
    }

    /** Copies the request's body into the response registered under requestID. */
    public void readFromRequest(String requestID, HttpServletRequest request) throws IOException {
        Stream stream = streams.get(requestID);
        if (stream == null) {
            throw new IllegalStateException("No request waits for stream response " + requestID);
        }
        stream.started = true;
        try {
            stream.response.setContentType(request.getContentType());
            StreamUtil.writeToStream(request.getInputStream(), stream.response.getOutputStream());
        } finally {
            stream.merged.countDown();
        }
    }

    /**
     * Drops the registration of requestID; when a merge into its response has started, waits for it
     * (a timeout of 0 or no unit waits without limit) and returns true.
     */
    public boolean awaitIfMergeInProgress(String requestID, long timeout, TimeUnit unit) throws InterruptedException {
        Stream stream = streams.remove(requestID);
        if (stream == null || !stream.started) {
            return false;
        }
        if (timeout <= 0 || unit == null) {
            stream.merged.await();
            return true;
        }
        return stream.merged.await(timeout, unit);
    }
}
