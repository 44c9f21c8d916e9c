// Stand-in for the GIS server's service extension configuration (host code that can't be had here).
package com.esri.arcgis.discovery.admin.services;

import org.json.JSONObject;

public class Extension {
    private final JSONObject json;

    Extension(JSONObject json) {
        this.json = json;
    }

    public boolean isEnabled() {
        return json.optBoolean("enabled");
    }
}
