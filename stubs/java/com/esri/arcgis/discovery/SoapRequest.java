// Stand-in for the GIS server's SOAP request (host code that can't be had here).
package com.esri.arcgis.discovery;

public class SoapRequest extends Request {
    private String soapRequest;

    public SoapRequest(RequestTarget target) {
        super(target);
    }

    public String getSoapRequest() {
        return soapRequest;
    }

    public void setSoapRequest(String soapRequest) {
        this.soapRequest = soapRequest;
    }
}
