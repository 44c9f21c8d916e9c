// Stand-in for the GIS server's service types (host code that can't be had here).
package com.esri.arcgis.discovery;

public enum GISServiceTypes {
    MapServer, GeocodeServer, GPServer, GeometryServer, ImageServer, GlobeServer
}
