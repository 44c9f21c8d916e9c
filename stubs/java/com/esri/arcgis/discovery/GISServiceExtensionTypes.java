// Stand-in for the GIS server's service extension types (host code that can't be had here).
package com.esri.arcgis.discovery;

public enum GISServiceExtensionTypes {
    FeatureServer, KmlServer, NAServer, WCSServer, WFSServer, WMSServer
}
