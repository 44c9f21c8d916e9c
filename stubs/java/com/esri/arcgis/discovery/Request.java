// Stand-in for the GIS server's request to a service (host code that can't be had here).
package com.esri.arcgis.discovery;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public abstract class Request {
    private final RequestTarget target;
    private final String requestID = UUID.randomUUID().toString();
    private final long startTime = System.currentTimeMillis();
    private final Map<String, String> envProperties = new TreeMap<String, String>();
    private String extension;
    private SecurityCredential securityCredential;

    protected Request(RequestTarget target) {
        this.target = target;
    }

    public RequestTarget getTarget() {
        return target;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getEnvProperty(String name) {
        return envProperties.get(name);
    }

    public Map<String, String> getEnvProperties() {
        return envProperties;
    }

    public void setEnvProperty(String name, String value) {
        envProperties.put(name, value);
    }

    public String getRequestID() {
        return requestID;
    }

    public long getStartTime() {
        return startTime;
    }

    public SecurityCredential getSecurityCredential() {
        return securityCredential;
    }

    public void setSecurityCredential(SecurityCredential securityCredential) {
        this.securityCredential = securityCredential;
    }
}
