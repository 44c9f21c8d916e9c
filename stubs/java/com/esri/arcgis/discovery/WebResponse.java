// Stand-in for the GIS server's answer from a web handler (host code that can't be had here).
package com.esri.arcgis.discovery;

import java.util.Map;

public class WebResponse extends Response {
    private final String responseContentType;
    private final int httpResponseCode;
    private final Map<String, Object> headers;
    private final WebResponseDataType responseDataType;
    private final Object response;

    public WebResponse(String responseContentType, int httpResponseCode, Map<String, Object> headers,
            WebResponseDataType responseDataType, Object response) {
        this.responseContentType = responseContentType;
        this.httpResponseCode = httpResponseCode;
        this.headers = headers;
        this.responseDataType = responseDataType;
        this.response = response;
    }

    public String getResponseContentType() {
        return responseContentType;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public WebResponseDataType getResponseDataType() {
        return responseDataType;
    }

    public Object getResponse() {
        return response;
    }
}
