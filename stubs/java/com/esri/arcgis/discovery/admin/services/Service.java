// Stand-in for the GIS server's service configuration (host code that can't be had here), over the
// service's JSON in the site file.
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

import org.json.JSONArray;

public class Service {
    private final JSONObject json;

    /** The two flags of the host's constructor change nothing here. */
    public Service(org.json.JSONObject json, boolean validate, boolean resolve) {
        this.json = new JSONObject(json.toString());
    }

    /** The extension whose type name is exactly name, or null. */
    public Extension getExtension(String name) {
        JSONArray extensions = json.optJSONArray("extensions");
        for (int i = 0; extensions != null && i < extensions.length(); i++) {
            if (extensions.getJSONObject(i).optString("typeName").equals(name)) {
                return new Extension(extensions.getJSONObject(i));
            }
        }
        return null;
    }

    public boolean isTilesOnly() {
        return json.optBoolean("tilesOnly");
    }

    public String getProvider() {
        return json.optString("provider", null);
    }

    public String getServiceProperty(String name) {
        org.json.JSONObject properties = json.optJSONObject("properties");
        return properties == null ? null : properties.optString(name, null);
    }

    public void setServiceProperty(String name, String value) {
        if (!json.has("properties")) {
            json.put("properties", new org.json.JSONObject());
        }
        json.getJSONObject("properties").put(name, value);
    }

    /** A copy of the service's JSON. */
    public JSONObject toJSON(boolean full) {
        return new JSONObject(json.toString());
    }
}
