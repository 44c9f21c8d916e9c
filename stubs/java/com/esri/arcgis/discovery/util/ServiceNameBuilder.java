// Stand-in for the GIS server's service name builder (host code that can't be had here).
// Every name has the form [folder/]name[.Type]; a null or empty folder is the root.
package com.esri.arcgis.discovery.util;

public class ServiceNameBuilder {

    public static String buildFQServiceName(String folder, String name, String type) {
        return (folder == null || folder.isEmpty() ? "" : folder + "/") + name + (type == null ? "" : "." + type);
    }

    public static String buildClassicFQServiceName(String folder, String name, String type) {
        return buildFQServiceName(folder, name, type);
    }

    public static String getServiceLookupName(String folder, String name, String type) {
        return buildFQServiceName(folder, name, type);
    }
}
