// Stand-in for the GIS server's service usage timeout (host code that can't be had here).
package com.esri.arcgis.discovery.servicelib;

public class AGSUsageTimeoutException extends Exception {
    private static final long serialVersionUID = 1L;
}
