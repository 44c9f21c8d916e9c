// Stand-in for the GIS server's HTTP methods of web requests (host code that can't be had here).
package com.esri.arcgis.discovery;

public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS
}
