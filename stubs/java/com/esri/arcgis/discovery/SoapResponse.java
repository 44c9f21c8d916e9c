// Stand-in for the GIS server's soap answer (host code that can't be had here).
package com.esri.arcgis.discovery;

public class SoapResponse extends Response {
    private final String response;

    public SoapResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
