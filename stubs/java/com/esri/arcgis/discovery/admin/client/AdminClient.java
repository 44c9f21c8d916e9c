// Stand-in for the GIS server's admin service client (host code that can't be had here): it answers
// from the site file etc/site.json under discovery.home.
package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminClient {
    private static JSONObject siteFile;
    private final JSONObject site;

    public AdminClient() throws AdminClientException {
        site = readSite();
    }

    /** The site file, read once and shared by the stand-ins that answer from it. */
    public static synchronized JSONObject readSite() throws AdminClientException {
        if (siteFile == null) {
            File file = new File(PathFinder.getEtcDir(false), "site.json");
            try {
                siteFile = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new AdminClientException("Cannot read the site file " + file.getAbsolutePath(), e);
            }
        }
        return siteFile;
    }

    /** The service of the site file, or null; a null or empty folder is the root. */
    public Service getService(String folder, String name, String type) {
        JSONArray services = site.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            if (service.optString("folder").equals(folder == null ? "" : folder)
                    && service.getString("name").equals(name) && service.getString("type").equals(type)) {
                return new Service(service, false, false);
            }
        }
        return null;
    }

    /** Every service of the site is open to every user here. */
    public Service getServiceInFederatedMode(String folder, String name, String type, Privilege privilege,
            String user, boolean useCache) throws AdminClientException {
        return getService(folder, name, type);
    }

    public Map<String, Properties> getClusterLookupInfos() {
        Map<String, Properties> infos = new HashMap<String, Properties>();
        JSONObject clusters = site.getJSONObject("clusters");
        for (String cluster : clusters.keySet()) {
            Properties properties = new Properties();
            for (Map.Entry<String, Object> entry : clusters.getJSONObject(cluster).toMap().entrySet()) {
                properties.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
            }
            infos.put(cluster, properties);
        }
        return infos;
    }
}
