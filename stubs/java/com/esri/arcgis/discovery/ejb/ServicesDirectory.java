// Stand-in for the GIS server's EJB services directory (host code that can't be had here): a proxy
// per lookup name, handing each request to the stand-in host for the service that the name spells.
package com.esri.arcgis.discovery.ejb;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.client.AdminClient;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesDirectory {
    private final Map<String, GISService> proxies = new ConcurrentHashMap<String, GISService>();
    private final Map<String, Properties> clusters;

    public ServicesDirectory(Map<String, Properties> clusters) {
        this.clusters = clusters;
    }

    /** The cached proxy for lookupName, or a new one when newProxyOnly is set or none is cached. */
    public Object lookup(String lookupName, boolean newProxyOnly) throws Exception {
        GISService proxy = proxies.get(lookupName);
        if (proxy == null || newProxyOnly) {
            // lookupName is [folder/]name.Type
            int dot = lookupName.lastIndexOf('.');
            int slash = lookupName.lastIndexOf('/', dot);
            final String folder = slash < 0 ? null : lookupName.substring(0, slash);
            final String name = lookupName.substring(slash + 1, dot < 0 ? lookupName.length() : dot);
            final String type = dot < 0 ? "" : lookupName.substring(dot + 1);
            if (new AdminClient().getService(folder, name, type) == null) {
                throw new Exception("No service " + lookupName + " in clusters " + clusters.keySet());
            }
            proxy = new GISService() {
                public Response handleRequest(Request request) throws Exception {
                    return AppServer.getInstance().handleRequest(folder, name, type, request);
                }
            };
            proxies.put(lookupName, proxy);
        }
        return proxy;
    }
}
