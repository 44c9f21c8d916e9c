// Stand-in for the GIS server's WSDL request (host code that can't be had here).
package com.esri.arcgis.discovery;

public class WsdlRequest extends Request {
    private String requestURL;

    public WsdlRequest(RequestTarget target) {
        super(target);
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }
}
