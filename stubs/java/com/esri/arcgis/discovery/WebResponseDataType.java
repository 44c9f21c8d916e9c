// Stand-in for the GIS server's kinds of web answer body (host code that can't be had here).
package com.esri.arcgis.discovery;

public enum WebResponseDataType {
    /** The body bytes themselves. */
    esriWRDTPayload,
    /** The bytes name a file whose content is the body. */
    esriWRDTFileToReturn
}
