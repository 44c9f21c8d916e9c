// Stand-in for the GIS server's wsdl answer (host code that can't be had here).
package com.esri.arcgis.discovery;

public class WsdlResponse extends Response {
    private final String response;

    public WsdlResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
