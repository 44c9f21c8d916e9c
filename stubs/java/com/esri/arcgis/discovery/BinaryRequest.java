// Stand-in for the GIS server's binary request (host code that can't be had here).
package com.esri.arcgis.discovery;

public class BinaryRequest extends Request {
    private byte[] binaryRequest;

    public BinaryRequest(RequestTarget target) {
        super(target);
    }

    public byte[] getBinaryRequest() {
        return binaryRequest;
    }

    public void setBinaryRequest(byte[] binaryRequest) {
        this.binaryRequest = binaryRequest;
    }
}
