// Stand-in for the GIS server's JSON object (host code that can't be had here): a thin subclass of org.json's.
package com.esri.arcgis.discovery.json;

public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
    }

    public JSONObject(String source) {
        super(source);
    }
}
