// Stand-in for the GIS server's request targets (host code that can't be had here).
package com.esri.arcgis.discovery;

public enum RequestTarget {
    SERVER_OBJECT, SERVER_OBJECT_EXTENSION
}
