// Stand-in for the GIS server's remote service interface (host code that can't be had here).
package com.esri.arcgis.discovery.ejb;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

public interface GISService {

    Response handleRequest(Request request) throws Exception;
}
