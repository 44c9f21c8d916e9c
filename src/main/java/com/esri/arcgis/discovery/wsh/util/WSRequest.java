package com.esri.arcgis.discovery.wsh.util;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * A request to the web service handler as parsed from its URL: [folder/]service/Type[/Extension].
 */
public class WSRequest {
	private final WSRequestType requestType;
	private final String folderName;
	private final String serviceName;
	private final String serviceType;
	private final String extensionName;
	private final boolean wsdlRequest;
	private final JSONObject requestProperties;
	private final String requestURL;
	private final String originalRequestURL;
	private final String requestContext;
	private final WebSecurityManager webSecurityManager;

	public WSRequest(WSRequestType requestType, String folderName, String serviceName, String serviceType,
			String extensionName, boolean wsdlRequest, JSONObject requestProperties, String requestURL,
			String originalRequestURL, String requestContext, WebSecurityManager webSecurityManager) {
		this.requestType = requestType;
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		this.extensionName = extensionName;
		this.wsdlRequest = wsdlRequest;
		this.requestProperties = requestProperties;
		this.requestURL = requestURL;
		this.originalRequestURL = originalRequestURL;
		this.requestContext = requestContext;
		this.webSecurityManager = webSecurityManager;
	}

	public WSRequestType getRequestType() {
		return requestType;
	}

	/**
	 * @return the folder, or null for the root folder
	 */
	public String getFolderName() {
		return folderName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServiceType() {
		return serviceType;
	}

	/**
	 * @return the extension as written in the URL, or null
	 */
	public String getExtensionName() {
		return extensionName;
	}

	public String getFqsn() {
		return ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
	}

	public boolean isWsdlRequest() {
		return wsdlRequest;
	}

	public JSONObject getRequestProperties() {
		return requestProperties;
	}

	public String getRequestURL() {
		return requestURL;
	}

	/**
	 * @return the request URL with its query string
	 */
	public String getOriginalRequestURL() {
		return originalRequestURL;
	}

	/**
	 * @return the URL up to the context path
	 */
	public String getRequestContext() {
		return requestContext;
	}

	public WebSecurityManager getWebSecurityManager() {
		return webSecurityManager;
	}
}
