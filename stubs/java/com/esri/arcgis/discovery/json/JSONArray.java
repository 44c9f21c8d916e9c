// Stand-in for the GIS server's JSON array (host code that can't be had here): a thin subclass of org.json's.
package com.esri.arcgis.discovery.json;

public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
    }

    public JSONArray(String source) {
        super(source);
    }
}
