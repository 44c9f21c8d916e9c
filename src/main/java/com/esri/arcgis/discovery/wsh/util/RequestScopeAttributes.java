package com.esri.arcgis.discovery.wsh.util;

/**
 * Names of the request attributes that the web service handler sets.
 */
public class RequestScopeAttributes {
	public static final String WS_REQUEST_OBJ = RequestScopeAttributes.class.getName() + ".WS_REQUEST_OBJ";
}
