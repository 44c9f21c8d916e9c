/*
 * Holds static maps shared by every request of the web app. Each get returns null until a put has
 * been made for that key, and a later put replaces the earlier value. The services directory is a
 * single static field.
 */
package com.esri.arcgis.discovery.wsh.util;

import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.json.JSONArray;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared by all requests of the web app: the services directory, and per key the service lookup
 * names, user privileges and services.
 */
public class Cache {
	/**
	 * Because the field is volatile, a directory put by one request thread is seen by later reads
	 * on other threads.
	 */
	private static volatile ServicesDirectory servicesDirectory;
	/**
	 * Keyed by fully qualified service name. The tests map "Transport/Roads.MapServer" to
	 * "Cities.MapServer". ConcurrentHashMap rejects null keys and values, so a put with either
	 * throws.
	 */
	private static final Map<String, String> serviceLookupNames = new ConcurrentHashMap<String, String>();
	/**
	 * The tests read keys of the form service name, underscore, user, such as
	 * "Cities.MapServer_viewer".
	 */
	private static final Map<String, JSONArray> userPrivileges = new ConcurrentHashMap<String, JSONArray>();
	private static final Map<String, Service> services = new ConcurrentHashMap<String, Service>();

	public static ServicesDirectory getServicesDirectory() {
		return servicesDirectory;
	}

	public static void putServicesDirectory(ServicesDirectory directory) {
		servicesDirectory = directory;
	}

	public static String getServiceLookupName(String fqsn) {
		return serviceLookupNames.get(fqsn);
	}

	public static void putServiceLookupName(String fqsn, String lookupName) {
		serviceLookupNames.put(fqsn, lookupName);
	}

	public static JSONArray getUserPrivileges(String key) {
		return userPrivileges.get(key);
	}

	public static void putUserPrivileges(String key, JSONArray privileges) {
		userPrivileges.put(key, privileges);
	}

	public static Service getService(String fqsn) {
		return services.get(fqsn);
	}

	public static void putService(String fqsn, Service service) {
		services.put(fqsn, service);
	}
}
