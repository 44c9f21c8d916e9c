// Stand-in for the GIS server's web security manager (host code that can't be had here): the user is
// the entry of the request's token parameter in the site file's tokens, and the user's portal
// privileges are its entry in users.
package com.esri.arcgis.discovery.security.manager;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.json.JSONArray;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class WebSecurityManager {
    private final JSONObject site;
    private final String user;

    public WebSecurityManager(HttpServletRequest request) throws AdminClientException {
        site = AdminClient.readSite();
        String token = request.getParameter("token");
        user = token == null ? null : site.getJSONObject("tokens").optString(token, null);
    }

    public String getUser() {
        return user;
    }

    /** The user's privileges, or null when there is no user or the site does not list it. */
    public JSONArray getPortalPrivilegesOfUser() {
        org.json.JSONArray privileges = user == null ? null : site.getJSONObject("users").optJSONArray(user);
        return privileges == null ? null : new JSONArray(privileges.toString());
    }
}
