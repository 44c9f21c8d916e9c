// Stand-in for the GIS server's security credential of a request (host code that can't be had here).
package com.esri.arcgis.discovery;

public class SecurityCredential {
    private final String username;

    public SecurityCredential(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
