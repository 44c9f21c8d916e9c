package com.esri.arcgis.discovery.wsh.util;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.SecurityCredential;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.wsh.DispatcherServlet;
import com.esri.arcgis.discovery.wsh.TileHandler;
import com.esri.arcgis.discovery.wsh.WshLogCode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class WSRequestUtil {
	public static final String CONTENT_TYPE_BINARY = "application/octet-stream";
	public static final String CONTENT_TYPE_BINARY_PREFIX = "application/oct";
	public static final String CONTENT_TYPE_TEXT_XML = "text/xml";
	public static final String CONTENT_TYPE_KML = "application/vnd.google-earth.kmz";

	private static final String UTF_ENCODED_PARAMS_MAP = WSRequestUtil.class.getName() + ".UTF_ENCODED_PARAMETERS";

	public static boolean isRequestBinary(ServletRequest req) throws Exception {
		if (req == null) {
			throw new NullPointerException(WshLogCode.REQUEST_NULL.message());
		}

		if (null == req.getContentType()) {
			return false;
		}
		else if (!StringUtil.normalize(req.getContentType(), StringUtil.LOWER).startsWith(CONTENT_TYPE_BINARY_PREFIX)) {
			return false;
		}
		else {
			return true;
		}
	}

	public static Map<String, String[]> lowercaseAllParameters(ServletRequest req) {
		//Builds a new map per request with all parameter names lower-cased.
		Map<String, String[]> newParams = new HashMap<String, String[]>();
		for (Enumeration<String> enu = req.getParameterNames(); enu.hasMoreElements(); ) {
			String origKey = enu.nextElement();
			String newKey = StringUtil.normalize(origKey, StringUtil.LOWER);
			String[] val = req.getParameterValues(origKey);
			newParams.put(newKey, val);
		}
		return newParams;
	}

	public static String getParameterIgnoreCase(String key, ServletRequest req) {
		String val = req.getParameter(key);

		if (val != null) {
			String iso8859 = "ISO-8859-1";
			try {
				val = decodeAgain(val, iso8859, "UTF-8");
			}
			catch (CharacterCodingException cce) {
				//The container has already decoded the value (it is not ISO-8859-1 decoded UTF-8): keep it
			}

			return val;
		}
		else {
			Map<String, String[]> params = getUTFEncodedParameterMap((HttpServletRequest)req);
			Object valo = params.get(key);
			if (valo != null) return valo instanceof String[] ? ((String[])valo)[0] : valo.toString();
			for (String oldKey : params.keySet()) {
				if (key.equalsIgnoreCase(oldKey)) {
					valo = params.get(oldKey);
					return valo == null ? null : valo instanceof String[] ? ((String[])valo)[0] : valo.toString();
				}
			}
			return null;
		}

	}

	public static boolean containsParameterIgnoreCase(String key, ServletRequest req) {
		String val = req.getParameter(key);
		if (val != null) return true;
		for (Enumeration<String> enu = req.getParameterNames(); enu.hasMoreElements(); ) {
			String oldKey = enu.nextElement();
			if (oldKey.equalsIgnoreCase(key)) return true;
		}
		return false;
	}

	/**
	 * Gets the Servlet Request parameter map, re-decoding GET parameter values with the request's character encoding.
	 * The result is cached as a request attribute.
	 * @param request
	 * @return the parameter map
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String[]> getUTFEncodedParameterMap(HttpServletRequest request) {
		//For performance, see if we have generated this only once before
		{
			Map <String, String[]> params = (Map<String, String[]>)request.getAttribute(UTF_ENCODED_PARAMS_MAP);
			if (params != null) return params;
		}

		//Assume UTF-8 if the character encoding is not set
		try {
			if (request.getCharacterEncoding() == null) {
				request.setCharacterEncoding("UTF-8");
			}
		}
		catch (UnsupportedEncodingException uee) {
			//Do Nothing
		}

		String encoding = request.getCharacterEncoding();
		String method = request.getMethod();
		if (encoding == null || !"get".equalsIgnoreCase(method)) {
			Map<String, String[]> params =request.getParameterMap();
			request.setAttribute(UTF_ENCODED_PARAMS_MAP, params);
			return params;
		}
		else{
			//GET parameter values may have been decoded as ISO-8859-1; convert them back to bytes and
			//decode them again with the request's character encoding. A value that does not convert
			//back, or whose bytes do not decode, was already decoded and is kept.
			final String iso8859 = "ISO-8859-1";
			Map<String, String[]> params = new HashMap<String, String[]>(request.getParameterMap());
			for (String p : params.keySet()) {
				String[] ovals = params.get(p);
				int len = 0;
				if (ovals != null && (len = ovals.length) > 0) {
					String[] vals = new String[len];
					for (int i = 0; i < len; i++) {
						try {
							vals[i] = decodeAgain(ovals[i], iso8859, encoding);
						}
						catch (Exception e) {
							vals[i] = ovals[i];
						}
					}
					params.put(p, vals);
				}
			}
			request.setAttribute(UTF_ENCODED_PARAMS_MAP, params);
			return params;
		}
	}

	/**
	 * Decodes a value again from its bytes in the encoding that the container decoded it with.
	 * @throws CharacterCodingException if the value does not convert back to those bytes, or they do
	 * not decode, that is when the container has already decoded the value right
	 */
	private static String decodeAgain(String value, String decodedWith, String encoding) throws CharacterCodingException {
		return Charset.forName(encoding).newDecoder().decode(Charset.forName(decodedWith).newEncoder().encode(CharBuffer.wrap(value))).toString();
	}

	public static void logSuccessfulResponse(HttpServletRequest req) {
		Logger logger = LoggerFactory.getSoapLogger(
				PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

		SecurityCredential securityCredential = (SecurityCredential)req.getAttribute(DispatcherServlet.SECURITY_CREDENTIALS);
		WSRequest wsRequest = (WSRequest)req.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);
		String fqsn = null;

		switch (wsRequest.getRequestType()) {

			case ADMIN:
				fqsn = "esriAdmin";
				break;

			case CATALOG:
				String folderName = wsRequest.getFolderName();
				fqsn = "catalog:" + (folderName == null ? "/" : folderName);
				break;

			case SEARCH:
			case TILE:
			case SERVICE:
				fqsn = wsRequest.getFqsn();
				break;

			default:
				fqsn = wsRequest.getRequestType().toString();
		}

		if (securityCredential != null) {
			logger.log(Level.INFO, WshLogCode.RESPONDING_USER.params(fqsn, securityCredential.getUsername()));
		}
		else {
			logger.log(Level.INFO, WshLogCode.RESPONDING_NO_USER.params(fqsn));
		}
	}

	/**
	 * Header names are not case-sensitive.
	 */
	public static String getHeaderIgnoreCase(String header, HttpServletRequest req) {

		for (Enumeration<String> headers = req.getHeaderNames(); headers.hasMoreElements(); ) {
			String name = headers.nextElement();
			String value = req.getHeader(name);

			if (name.equalsIgnoreCase(header) && !value.equals("")) {
				return value.trim();
			}
			else if((header.equalsIgnoreCase("referrer") || header.equalsIgnoreCase("referer"))
					&& (name.equalsIgnoreCase("referrer") || name.equalsIgnoreCase("referer"))) {
				return value.trim();
			}
		}

		return null;
	}

	/**
	 * @param requestProperties if null then wsRequest.getRequestProperties() will be used
	 */
	public static void setRequestProperties(HttpServletRequest httpRequest, WSRequest wsRequest, Request serverRequest, JSONObject requestProperties) {
		String proxyFilter = getParameterIgnoreCase("serviceFilter", httpRequest);
		if(proxyFilter != null && !(proxyFilter.isEmpty())){
			try{
				serverRequest.setEnvProperty("serviceFilter", URLDecoder.decode(proxyFilter, "UTF-8"));
			}
			catch(Exception ignore) {
				serverRequest.setEnvProperty("serviceFilter", "");
			}
		}
		else {
			serverRequest.setEnvProperty("serviceFilter", "");
		}

		if (requestProperties == null) {
			requestProperties = wsRequest.getRequestProperties();
		}
		serverRequest.setEnvProperty("requestProperties", requestProperties.toString());
		serverRequest.setEnvProperty("RequestCfgName", ServiceNameBuilder.buildClassicFQServiceName(
				wsRequest.getFolderName(), wsRequest.getServiceName(), null));
		serverRequest.setEnvProperty("RequestCfgType", wsRequest.getServiceType());
		serverRequest.setEnvProperty("RequestContextURL", wsRequest.getRequestContext());
		serverRequest.setEnvProperty("OriginalRequestURL", wsRequest.getOriginalRequestURL());
		String dmapssname = httpRequest.getParameter("dmapssname");
		if (dmapssname != null && !dmapssname.isEmpty()) {
			serverRequest.setEnvProperty("dmapssname", dmapssname);
		}

		serverRequest.setSecurityCredential((SecurityCredential)httpRequest.getAttribute(DispatcherServlet.SECURITY_CREDENTIALS));
	}

	public static Service getService(WSRequest wsRequest, AdminClient adminClient) throws Exception {

		String fqsn = wsRequest.getFqsn();
		Service service = Cache.getService(fqsn);

		if (service == null) {
			Service serviceRef = adminClient.getService(wsRequest.getFolderName(), wsRequest.getServiceName(), wsRequest.getServiceType().toString());

			if (serviceRef == null) {
				throw new Exception(WshLogCode.SERVICE_NOT_FOUND.params(fqsn).message());
			}
			else {
				//Parse and Cache the service ref
				service = new Service(serviceRef.toJSON(true), false, false);
				String localCacheDir = TileHandler.getLocalCachePath(service.getServiceProperty("cacheDir"));
				if (localCacheDir != null) {
					service.setServiceProperty("cacheDir", localCacheDir);
				}
				Cache.putService(fqsn, service);
			}
		}

		return service;
	}

	/**
	 * Adds response header "Access-Control-Allow-Origin" with request header value "Origin",
	 * "Access-Control-Allow-Credentials: true" and "Vary: Origin".
	 * @param request
	 * @param response
	 */
	public static void processOriginHeader(HttpServletRequest request, HttpServletResponse response){
		String origin = request.getHeader("Origin");

		if(origin != null && !(origin.isEmpty())) {
			response.setHeader("Access-Control-Allow-Origin", origin);
			response.setHeader("Access-Control-Allow-Credentials", "true");
			response.setHeader("Vary", "Origin");
		}

	}
	/**
	 * URL decode request#getQueryString
	 * @param req
	 * @return never null
	 */
	public static String getDecodedQueryString(HttpServletRequest req) {
		String decodedQueryString = "";
		if(req == null) {
			return decodedQueryString;
		}
		try {
			String queryString = req.getQueryString();
			if (!StringUtils.isEmpty(queryString))
				decodedQueryString = URLDecoder.decode(queryString, "utf-8");

		} catch (Exception e) {
			// On failure an empty string is returned
		}
		return decodedQueryString;
	}
}
