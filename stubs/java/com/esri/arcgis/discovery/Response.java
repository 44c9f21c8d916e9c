// Stand-in for the GIS server's answer from a service (host code that can't be had here).
package com.esri.arcgis.discovery;

public abstract class Response {
}
