// Stand-in for the GIS server's service privileges (host code that can't be had here).
package com.esri.arcgis.discovery.admin.security;

public enum Privilege {
    ACCESS
}
