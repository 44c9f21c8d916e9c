// Stand-in for the GIS server's binary answer (host code that can't be had here).
package com.esri.arcgis.discovery;

public class BinaryResponse extends Response {
    private final byte[] response;

    public BinaryResponse(byte[] response) {
        this.response = response;
    }

    public byte[] getResponse() {
        return response;
    }
}
