// Stand-in for the GIS server's raw HTTP request to a web handler (host code that can't be had here).
package com.esri.arcgis.discovery;

public class WebRequest extends Request {
    private HttpMethod httpMethod;
    private String requestURL;
    private String queryString;
    private String payload;

    public WebRequest(RequestTarget target) {
        super(target);
    }

    // The host's headers argument is not used here.
    public void setWebRequest(HttpMethod httpMethod, String requestURL, String queryString, String headers, String payload) {
        this.httpMethod = httpMethod;
        this.requestURL = requestURL;
        this.queryString = queryString;
        this.payload = payload;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getPayload() {
        return payload;
    }
}
