/*
 * Kinds of request; DispatcherServlet tags every request SERVICE.
 */
package com.esri.arcgis.discovery.wsh.util;

public enum WSRequestType {
	ADMIN, CATALOG, SEARCH, TILE, SERVICE
}
