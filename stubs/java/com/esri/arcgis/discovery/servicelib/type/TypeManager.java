// Stand-in for the GIS server's type manager (host code that can't be had here): the providers of
// the site file etc/site.json.
package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TypeManager {
    private final JSONObject providers;

    private TypeManager(JSONObject providers) {
        this.providers = providers;
    }

    public static TypeManager getTypeManager() throws AdminClientException {
        return new TypeManager(AdminClient.readSite().getJSONObject("providers"));
    }

    /** The named provider, or null. */
    public ProviderInfo getProviderInfo(String name) {
        JSONObject provider = providers.optJSONObject(name);
        if (provider == null) {
            return null;
        }
        Map<String, String> properties = new HashMap<String, String>();
        JSONObject json = provider.optJSONObject("properties");
        if (json != null) {
            for (String key : json.keySet()) {
                properties.put(key, json.getString(key));
            }
        }
        return new ProviderInfo(provider.optString("type", null), properties);
    }
}
