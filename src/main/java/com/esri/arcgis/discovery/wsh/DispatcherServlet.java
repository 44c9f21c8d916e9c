/*
 * Turns a services URL into a WSRequest and hands it on. init puts two values in the servlet
 * context for other servlets to read: an AdminClient, and the set of web handler names from the
 * comma-separated "webHandlers" init parameter. service splits the path, builds the WSRequest with
 * a new WebSecurityManager and stores it as a request attribute. It also stores a
 * SecurityCredential when the manager knows a user. It then forwards to the servlet named
 * ServiceHandlerServlet, which sees the same request attributes.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.SecurityCredential;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.wsh.util.RequestScopeAttributes;
import com.esri.arcgis.discovery.wsh.util.WSRequest;
import com.esri.arcgis.discovery.wsh.util.WSRequestType;
import com.esri.arcgis.discovery.wsh.util.WSRequestUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The entry of the web service handler. It parses /[folder/]service/Type[/Extension] into a WSRequest
 * and forwards the request to the ServiceHandlerServlet.
 */
public class DispatcherServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** Request attribute holding the SecurityCredential of the request's user. */
	public static final String SECURITY_CREDENTIALS = DispatcherServlet.class.getName() + ".SECURITY_CREDENTIALS";

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ServletContext ctx = config.getServletContext();
		try {
			// If AdminClient construction fails, the error is rethrown as a ServletException, so
			// the servlet does not start.
			ctx.setAttribute("ADMIN_CLIENT", new AdminClient());
		} catch (Exception e) {
			throw new ServletException(e);
		}
		Set<String> webHandlers = new HashSet<String>();
		// Each name is trimmed, so "KmlServer, FeatureServer" gives {"KmlServer",
		// "FeatureServer"}.
		for (String webHandler : config.getInitParameter("webHandlers").split(",")) {
			webHandlers.add(webHandler.trim());
		}
		ctx.setAttribute("WEB_HANDLER_SET", webHandlers);
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Before any parameter is read
		request.setCharacterEncoding("UTF-8");

		// substring(1) drops the leading slash of the path info. A request with no path info has
		// no segments and ends in a 404 below.
		String[] segments = request.getPathInfo() == null ? new String[0] : request.getPathInfo().substring(1).split("/");
		String serviceType = null;
		int typeIndex = 0;
		// typeIndex is raised before the first test, so segment 0 is never taken as a type and is
		// left as the service name. For "Transport/Roads/MapServer" the segments are [Transport,
		// Roads, MapServer]; Roads does not match, MapServer does, so typeIndex is 2. The match
		// ignores case, but serviceType keeps the enum's own spelling.
		while (serviceType == null && ++typeIndex < segments.length) {
			for (GISServiceTypes type : GISServiceTypes.values()) {
				if (type.toString().equalsIgnoreCase(segments[typeIndex])) {
					serviceType = type.toString();
				}
			}
		}
		if (serviceType == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// With typeIndex 2 the folder is the joined segments before the service name, "Transport".
		// The service name is segments[1], "Roads". The extension is the one segment after the
		// type, if there is one; any further segments are ignored.
		String folder = typeIndex > 1 ? String.join("/", Arrays.asList(segments).subList(0, typeIndex - 1)) : null;
		String extension = typeIndex + 1 < segments.length ? segments[typeIndex + 1] : null;

		String requestURL = request.getRequestURL().toString();
		String requestContext = requestURL.substring(0, requestURL.length() - request.getRequestURI().length())
				+ request.getContextPath();
		WebSecurityManager webSecurityManager;
		try {
			webSecurityManager = new WebSecurityManager(request);
		} catch (Exception e) {
			throw new ServletException(e);
		}
		// The request properties start empty. The WSDL flag is set by a "wsdl" parameter in any
		// letter case. The last URL adds the query string when one is present.
		WSRequest wsRequest = new WSRequest(WSRequestType.SERVICE, folder, segments[typeIndex - 1], serviceType,
				extension, WSRequestUtil.containsParameterIgnoreCase("wsdl", request), new JSONObject(), requestURL,
				request.getQueryString() == null ? requestURL : requestURL + "?" + request.getQueryString(),
				requestContext, webSecurityManager);
		request.setAttribute(RequestScopeAttributes.WS_REQUEST_OBJ, wsRequest);
		if (webSecurityManager.getUser() != null) {
			request.setAttribute(SECURITY_CREDENTIALS, new SecurityCredential(webSecurityManager.getUser()));
		}

		getServletContext().getNamedDispatcher("ServiceHandlerServlet").forward(request, response);
	}
}
