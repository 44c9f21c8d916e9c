// Stand-in for the GIS server's service provider description (host code that can't be had here).
package com.esri.arcgis.discovery.servicelib.type;

import java.util.Map;

public class ProviderInfo {
    private final String providerType;
    private final Map<String, String> properties;

    ProviderInfo(String providerType, Map<String, String> properties) {
        this.providerType = providerType;
        this.properties = properties;
    }

    public String getProviderType() {
        return providerType;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
