// Stand-in for the GIS server's admin client failure (host code that can't be had here).
package com.esri.arcgis.discovery.admin.client;

public class AdminClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public AdminClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
