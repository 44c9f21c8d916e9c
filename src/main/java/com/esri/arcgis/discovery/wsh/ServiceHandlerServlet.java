/*
 * Serves web-service requests that an earlier stage has already parsed into a WSRequest request
 * attribute, and forwards each one to a GIS service. init fills shared state from the servlet
 * context: the admin client, the set of extensions handled as web requests, a case-insensitive map
 * of extension names, and a services directory kept in Cache. service checks access to the
 * extension and then routes the request as a stream continuation, a tiles-only fault, a WSDL
 * request, a web request, or a binary or string SOAP request. Each dispatch goes to a looked-up
 * GISService proxy when isAppServerGeronimo is true and to AppServer.getInstance() otherwise, and
 * is retried once on remote or timeout failures. Responses are gzip-compressed when the client
 * accepts it, and per-service statistics are logged through loggers named after the classic
 * service name.
 */
package com.esri.arcgis.discovery.wsh;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.GISServiceExtensionTypes;
import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.HttpMethod;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.WebRequest;
import com.esri.arcgis.discovery.WebResponse;
import com.esri.arcgis.discovery.WebResponseDataType;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.manager.StreamManager;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.servicelib.type.ProviderInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.wsh.util.Cache;
import com.esri.arcgis.discovery.wsh.util.RequestScopeAttributes;
import com.esri.arcgis.discovery.wsh.util.WSRequest;
import com.esri.arcgis.discovery.wsh.util.WSRequestType;
import com.esri.arcgis.discovery.wsh.util.WSRequestUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;

import javax.ejb.ConcurrentAccessTimeoutException;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.openejb.client.Client;

/**
 * Servlet implementation class ServiceHandlerServlet
 */
public class ServiceHandlerServlet extends HttpServlet implements Servlet {

    private static final long serialVersionUID = 1L;
    /**
     * Servlet-wide logger for debug output and errors; per-service statistics go to separate
     * loggers obtained for each request.
     */
    protected Logger logger = LoggerFactory.getSoapLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    /**
     * Set in init from the servlet config; init must run before any request so that this field,
     * adminClient and webReqHandlerSet are populated.
     */
    private ServletContext ctx = null;
    private AdminClient adminClient = null;
    /**
     * Lower-case normalized extension names whose requests go through handleWebRequest instead of
     * the SOAP path; every membership test normalizes the extension to lower case first.
     */
    private Set<String> webReqHandlerSet = null;
    /**
     * One instance shared by all requests to this servlet; it pairs stream requests with their
     * responses through the request ID.
     */
    private StreamManager streamManager = new StreamManager();
    /**
     * The token message constants are searched for in short GeocodeServer SOAP responses; finding
     * one turns the response into the matching HTTP status, 499 for a required token or 498 for an
     * expired one.
     */
    private static final String TOKEN_REQUIRED_MSG = "Token required.";
    private static final String TOKEN_EXPIRED_MSG = "Token expired.";
    private static final int TOKEN_REQUIRED_STATUS = 499;
    private static final int TOKEN_EXPIRED_STATUS = 498;

    /**
     * Keys are the lower-case normalized form of each GISServiceExtensionTypes value and values
     * are its toString, so an extension name in any casing maps to one canonical spelling.
     */
    private Map<String, String> normalizedExtensionNames = new HashMap<String, String>();

    /**
     * @see HttpServlet#HttpServlet()
     */
    public ServiceHandlerServlet() {
        super();
    }

    /**
     * Reads the admin client and web handler set from context attributes stored elsewhere, builds
     * the extension name map, and makes sure a services directory exists in Cache before requests
     * arrive.
     */
    public void init(ServletConfig config) throws ServletException {
        try {
            ctx = config.getServletContext();
            // The context attribute is cast without a check, so it must hold an AdminClient.
            adminClient = (AdminClient) ctx.getAttribute("ADMIN_CLIENT");

            // Entries are added for every enum value; two values that normalize to the same
            // lower-case key would leave only the last one in the map.
            for (GISServiceExtensionTypes extensionType : GISServiceExtensionTypes.values())
                normalizedExtensionNames.put(StringUtil.normalize(extensionType.toString(), StringUtil.LOWER),
                        extensionType.toString());

            webReqHandlerSet = (Set<String>) ctx.getAttribute("WEB_HANDLER_SET");
            // The directory is built once from the cluster lookup info and shared through Cache;
            // lookup repeats this check in case the cache was emptied later.
            ServicesDirectory directory = Cache.getServicesDirectory();
            if (directory == null) {
                Map<String, Properties> list = adminClient.getClusterLookupInfos();
                directory = new ServicesDirectory(list);
                Cache.putServicesDirectory(directory);
            }

            // Have the OpenEJB client retry requests that fail with a RemoteException
            System.setProperty("openejb.client.requestretry", "true");
            // The system property and the retry condition both apply to every OpenEJB client call
            // in the JVM, not only to this servlet.
            Client.addRetryCondition(RemoteException.class);

        } catch (Exception e) {
            // Any failure during setup is wrapped in a ServletException so that the container does
            // not put the servlet into service half-initialized.
            throw new ServletException(e);
        }
    }

    /**
     * Steps run in a fixed order: stream continuation, stats, extension access, name
     * normalization, tiles-only, WSDL, optional lookup, web request, then SOAP. Any exception is
     * logged and answered with 400.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        WSRequest wsRequest = null;
        Logger serviceLogger = null;
        String fqsn = null;
        try {
            // The attribute must already be on the request; the code below dereferences it without
            // a null check.
            wsRequest = (WSRequest) request.getAttribute(RequestScopeAttributes.WS_REQUEST_OBJ);

            // Set before any body is read so that string payloads are decoded as UTF-8.
            request.setCharacterEncoding("UTF-8");

            // A non-null ID means this request carries data for a stream that is already open; the
            // body is passed to the stream manager and no service call is made.
            String streamRequestID = streamManager.isStreamResponse(request);
            if (streamRequestID != null) {
                streamManager.readFromRequest(streamRequestID, request);
                return;
            }

            String folder = wsRequest.getFolderName();
            String serviceName = wsRequest.getServiceName();
            String serviceType = wsRequest.getServiceType().toString();
            String extension = wsRequest.getExtensionName();
            // Kept outside the try block so the outer catch can name the service in its error log.
            fqsn = wsRequest.getFqsn();

            // Log a request received stats for the service
            // Request recieved stats shouldn't be written in the catch block
            // for a potential NPE.
            if (wsRequest.getServiceType() != null && !wsRequest.getServiceType().isEmpty()
                    && wsRequest.getRequestType() == WSRequestType.SERVICE) {
                // A stats logger exists only for SERVICE requests with a non-empty service type;
                // in every other case serviceLogger stays null and all later stats calls are
                // skipped.
                String classicFQSN = ServiceNameBuilder.buildClassicFQServiceName(wsRequest.getFolderName(),
                        wsRequest.getServiceName(), wsRequest.getServiceType());
                serviceLogger = LoggerFactory.getLogger(classicFQSN, PathFinder.getDefaultLogHomeDir(),
                        PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
                if (serviceLogger != null) {
                    serviceLogger.log(Level.STAT, StatLogCode.REQUEST_RECEIVED);
                }
            }

            // The service configuration is needed both for the extension check below and for the
            // tiles-only check.
            Service service = WSRequestUtil.getService(wsRequest, adminClient);

            // Extensions that are not web handlers must be configured on the service and enabled,
            // or the request gets 403; web handler extensions skip this check.
            if (extension != null && !webReqHandlerSet.contains(StringUtil.normalize(extension, StringUtil.LOWER))) {
                // When no service configuration was found, ext stays null and the request is
                // refused.
                Extension ext = service != null ? service.getExtension(extension) : null;
                if (ext == null || !ext.isEnabled()) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    // The refusal is still logged through logSuccessfulResponse, like the other
                    // early returns that complete normally.
                    WSRequestUtil.logSuccessfulResponse(request);
                    return;
                }
            }

            // Make sure the names got from URL is standard
            // e.g. Change /geocodeserver?... to /GeocodeServer?...
            if (extension != null && normalizedExtensionNames.containsKey(StringUtil.normalize(extension, StringUtil.LOWER)))
                extension = normalizedExtensionNames.get(StringUtil.normalize(extension, StringUtil.LOWER));

            // Tiles-only services answer every SOAP call with a SOAP fault in the body and the
            // default status, rather than an HTTP error code.
            if (service.isTilesOnly()) {
                response.setCharacterEncoding("UTF-8");

                response.setContentType(WSRequestUtil.CONTENT_TYPE_TEXT_XML);
                String strResponse = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + //
                        "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " + //
                        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + //
                        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + //
                        "<soap:Fault><faultstring>Service is TilesOnly and must be accessed via the REST endpoint.</faultstring></soap:Fault>" + //
                        "</soap:Envelope>";
                StreamUtil.writeStringToStream(strResponse, response.getOutputStream());
                WSRequestUtil.logSuccessfulResponse(request);

                return;
            }

            // Do WSDL request
            if (wsRequest.isWsdlRequest()) {
                // WSDL requests are answered before any proxy lookup, since handleWsdlRequest
                // performs its own lookup.
                logger.debug("WSDL request for service - " + wsRequest.getFqsn());
                handleWsdlRequest(request, response, wsRequest);
                WSRequestUtil.logSuccessfulResponse(request);
                return;
            }

            // Do Service request
            GISService gisService = null;

            // A proxy is looked up only when isAppServerGeronimo is true; otherwise gisService
            // stays null and requests are dispatched by folder, name and type through AppServer.
            if (AppServer.isAppServerGeronimo()) {
            	gisService = lookup(wsRequest, false);
            }

            // Do Web request
            if (extension != null && webReqHandlerSet.contains(StringUtil.normalize(extension, StringUtil.LOWER))) {
                // The extension passed on to the handler is re-normalized there from wsRequest, so
                // it does not depend on the local variable above.
                logger.debug("Web request for service - " + wsRequest.getFqsn());
                handleWebRequest(request, response, gisService, wsRequest);
                WSRequestUtil.logSuccessfulResponse(request);
                return;
            }

            // Do Binary request
            Request serverRequest = null;
            // Binary and string requests differ in the request class, the body reading, and the
            // cast applied to the response further down.
            boolean isBinaryRequest = WSRequestUtil.isRequestBinary(request);
            if (isBinaryRequest) {
                logger.debug("Binary request for service - " + wsRequest.getFqsn());
                // Exactly getContentLength() bytes are requested from the input stream.
                byte[] binRequest = StreamUtil.readBytesFromStream(request.getInputStream(), request.getContentLength());

                if (extension != null) {
                    // With an extension the request targets the extension; without one it targets
                    // the server object itself.
                    serverRequest = new BinaryRequest(RequestTarget.SERVER_OBJECT_EXTENSION);
                    serverRequest.setExtension(extension);
                } else {
                    serverRequest = new BinaryRequest(RequestTarget.SERVER_OBJECT);
                }

                ((BinaryRequest) serverRequest).setBinaryRequest(binRequest);

                // The empty-body check comes after the request object is built; it answers 400 and
                // returns without logging success or stats.
                if (binRequest == null || binRequest.length == 0) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
            }
            // Do String request
            else {
                logger.debug("String request for service - " + wsRequest.getFqsn());
                // The whole body is read as one string, decoded as UTF-8 because of the encoding
                // set earlier.
                String strRequest = StreamUtil.readStringFromStream(request.getInputStream());

                if (extension != null) {
                    serverRequest = new SoapRequest(RequestTarget.SERVER_OBJECT_EXTENSION);
                    serverRequest.setExtension(extension);
                } else {
                    serverRequest = new SoapRequest(RequestTarget.SERVER_OBJECT);
                }

                ((SoapRequest) serverRequest).setSoapRequest(strRequest);

                // A null, empty or whitespace-only SOAP body is rejected with 400.
                if (strRequest == null || strRequest.trim().length() == 0) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
            }

            Response serverResponse = null;
            try {
                JSONObject requestProperties = wsRequest.getRequestProperties();
                // For FeatureServer requests this adds a privileges array to the properties before
                // they are attached to the server request.
                requestProperties = populateRequestPropertiesWithPortalUserPrivileges(wsRequest, requestProperties);
                WSRequestUtil.setRequestProperties(request, wsRequest, serverRequest, requestProperties);

                if (serviceType.equalsIgnoreCase("ImageServer")) {
                    // viewId is forwarded only for ImageServer requests. The parameter name is
                    // matched ignoring case, and an empty value is dropped.
                    String viewId = WSRequestUtil.getParameterIgnoreCase("viewId", request);
                    if (viewId != null && !viewId.equals("")) {
                        serverRequest.setEnvProperty("viewId", viewId);
                    }
                }

                boolean isStreamRequest = streamManager.isStreamRequest(request);
                if (isStreamRequest) {
                    // The stream flag and writeToResponse must both come before dispatch, as the
                    // existing note says; the request ID links the two sides.
                    serverRequest.setEnvProperty("stream", "true");
                    // writeToResponse needs to be called before invoking soapRequest
                    // Merge will come back immediately & spins a thread.
                    streamManager.writeToResponse(serverRequest.getRequestID(), response);
                }

                if (AppServer.isAppServerGeronimo()) {
                    serverResponse = gisService.handleRequest(serverRequest);
                } else {
                    serverResponse = AppServer.getInstance().handleRequest(folder, serviceName, serviceType, serverRequest);
                }

                // When the stream manager reports true, it has produced the response, so the
                // method returns without writing serverResponse.
                if (isStreamRequest && streamManager.awaitIfMergeInProgress(serverRequest.getRequestID(), 0, null)) {
                    WSRequestUtil.logSuccessfulResponse(request);
                    return;
                }

            }
            // Retry the original call once for remote exceptions, except when the
            // failure is a wait timeout (ConcurrentAccessTimeout). Timeout exceptions
            // caught directly are wrapped in a service wait timeout exception.
            catch (ConcurrentAccessTimeoutException | TimeoutException e) {
                // Elapsed time is in seconds since the request's start time; a request started
                // 2500 ms earlier logs 2.5. The wrapped exception reaches the outer catch, which
                // answers 400.
                logger.log(Level.SEVERE, WshLogCode.SERVICE_WAIT_TIMEOUT.params(serviceName + "/" + serviceType,
                        ((System.currentTimeMillis() - serverRequest.getStartTime()) / 1000.0)));
                throw new Exception(WshLogCode.SERVICE_WAIT_TIMEOUT.params(serviceName + "/" + serviceType,
                        ((System.currentTimeMillis() - serverRequest.getStartTime()) / 1000.0)).message(), e);
            } catch (Exception e) {
                // The retry condition: a RemoteException whose cause chain holds no
                // ConcurrentAccessTimeoutException, or any exception whose chain holds a
                // TimeoutException. Exactly one retry is made.
                if (
                // Retry if it is remote exception
                (e instanceof RemoteException &&
                // But not ServiceNotStarted exception wrapped in remote exception.
                !ExceptionUtil.contains(e, ConcurrentAccessTimeoutException.class)) || ExceptionUtil.contains(e, TimeoutException.class)) {
                    try {
                        if (AppServer.isAppServerGeronimo()) {
                            // The retry passes true to lookup so that a new proxy is obtained
                            // instead of reusing the failed one.
                            gisService = lookup(wsRequest, true);
                            serverResponse = gisService.handleRequest(serverRequest);
                        } else {
                            serverResponse = AppServer.getInstance().handleRequest(wsRequest.getFolderName(),
                                    wsRequest.getServiceName(),
                                    wsRequest.getServiceType(), serverRequest);
                        }
                    } catch (Exception e2) {
                        // A failed retry records stats for the second exception and rethrows it,
                        // so each request records at most one failure.
                        recordStatistics(serverRequest, serviceLogger, e2);
                        throw e2;
                    }
                } else {
                    // Failures that are not retried are recorded as statistics and then rethrown
                    // to the outer catch, which answers 400.
                    recordStatistics(serverRequest, serviceLogger, e);
                    throw e;
                }
            }

            // Everything below runs only when the service produced a response and no stream merge
            // handled it.
            response.setCharacterEncoding("UTF-8");

            // If client supports gzip encoding -- send compressed response
            String ae = request.getHeader("Accept-Encoding");
            OutputStream os = null;
            // The header is tested with a plain substring match for "gzip"; no q-values are
            // parsed.
            if (ae != null && ae.contains("gzip")) {
                // Client supports gzip encoding
                os = new GZIPOutputStream(response.getOutputStream());
                response.addHeader("Content-Encoding", "gzip");
            } else {
                os = response.getOutputStream();
            }

            // Get binary response
            if (isBinaryRequest) {
                // The cast matches the BinaryRequest built above, because isBinaryRequest chooses
                // both.
                byte[] binResponse = ((BinaryResponse) serverResponse).getResponse();

                response.setContentType(WSRequestUtil.CONTENT_TYPE_BINARY);
                StreamUtil.writeBytesToStream(binResponse, os);

                WSRequestUtil.logSuccessfulResponse(request);

                // Record success stats, as for string responses.
                if (serviceLogger != null) {
                    // Response time is logged in seconds from the request's start time, the same
                    // way as on the string path.
                    serviceLogger.log(Level.STAT, StatLogCode.RESPONSE_TIME,
                            ((System.currentTimeMillis() - serverRequest.getStartTime()) / 1000.0));
                }
                return;
            }

            // Get String response
            String strResponse = ((SoapResponse) serverResponse).getResponse();

            // Interception example: a 300-character GeocodeServer response that contains "Token
            // expired." after its first 200 characters and no "<tns:" gives a 498 with no body; a
            // 150- or 500-character response is written unchanged.
            response.setContentType(WSRequestUtil.CONTENT_TYPE_TEXT_XML);

			// Below logic intercepts the error response returned by Admin service layer and returns a plain
            // http error status to SOAP Proxies.
            // Given the common scenario of GeocodeServer token verification done inside admin layer
            // and the fact that most of the token error response are less than 450 characters, we
            // intercept based on the response length.
            if (
					// Only intercept responses for GeocodeServer which has built in token support
            		 serviceType.equals(GISServiceTypes.GeocodeServer.toString()) &&
					// Intercept only short response, the ones < 450. This makes sure we do not unnecessarily read from larger strings which
                    // are typical in case of successful SOAP responses.
                    strResponse.length() < 450 &&
                    // A response of 200 characters or fewer has nothing past the skipped part.
                    strResponse.length() > 200 &&
     				// We usually skip the first 200 chars so as to not incorrectly
                    // intercept a successful soap response that might have 'Token required.' inside.
                    // Successful soap response would have a <tns: node.
                    !strResponse.substring(200).contains("<tns:") &&
                    // Admin returns token errors only inside faultstring
                    (strResponse.substring(200).contains(TOKEN_REQUIRED_MSG) || strResponse.substring(200).contains(TOKEN_EXPIRED_MSG))) {
                // If above conditions are satisfied, return an HTTP 499 or 498 status code
                if (strResponse.substring(200).contains(TOKEN_REQUIRED_MSG)){
                    // When both messages appear past position 200, this branch runs first, so a
                    // required token takes priority and gives 499.
                    logger.debug("Intercepted Token required message and returning HTTP Status " + TOKEN_REQUIRED_STATUS + " to SOAP Proxies");
                    response.sendError(TOKEN_REQUIRED_STATUS);
                }
                else{
                    logger.debug("Intercepted Token expired message and returning HTTP Status " + TOKEN_EXPIRED_STATUS + " to SOAP Proxies");
                    response.sendError(TOKEN_EXPIRED_STATUS);
                }
                // Intercepted responses return before logSuccessfulResponse and before any
                // response-time stat.
                return;
            }

            // Written through os, so the SOAP text is gzip-compressed when the client accepted it.
            StreamUtil.writeStringToStream(strResponse, os);
            WSRequestUtil.logSuccessfulResponse(request);

            // If server responded with a response, record success stats.
            if (serviceLogger != null) {
                serviceLogger.log(Level.STAT, StatLogCode.RESPONSE_TIME,
                        ((System.currentTimeMillis() - serverRequest.getStartTime()) / 1000.0));
            }

        } catch (Exception e) {
            // Every failure ends here, including those wrapped or rethrown by the handlers; the
            // full exception string is logged before the categorized message.
            logger.log(Level.SEVERE, new LogCode.DebugLogCode(ExceptionUtil.getExceptionString(e)));

            // A message matching "Unknown Container Exception" anywhere in the exception is logged
            // as service-not-found instead of a general handling error.
            if (ExceptionUtil.containsMessage(e, "Unknown Container Exception"))
                logger.log(Level.SEVERE,
                        WshLogCode.ERROR_HANDLING_REQUEST_WITH_REASON.params(fqsn, WshLogCode.SERVICE_NOT_FOUND));
            else
                logger.log(Level.SEVERE, WshLogCode.ERROR_HANDLING_REQUEST.params(fqsn), e);

            // All failures reach the client as 400, whatever their cause.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * Builds a WsdlRequest for the server object or extension, dispatches it like the SOAP path,
     * and writes the returned text as UTF-8 XML without compression.
     */
    private void handleWsdlRequest(HttpServletRequest request, HttpServletResponse response, WSRequest wsRequest) throws Exception {

        String folder = wsRequest.getFolderName();
        String serviceName = wsRequest.getServiceName();
        String serviceType = wsRequest.getServiceType().toString();
        String extension = wsRequest.getExtensionName();

        // The classic name selects the per-service logger used by recordStatistics on failure.
        String classicFQSN = ServiceNameBuilder.buildClassicFQServiceName(folder, serviceName, serviceType);

        Logger serviceLogger = LoggerFactory.getLogger(classicFQSN, PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

        // Lookup service from naming service and send request
        GISService gisService = null;
        WsdlRequest wsdlRequest = null;
        WsdlResponse wsdlResponse = null;

        if (AppServer.isAppServerGeronimo()) {
        	// This handler does its own lookup, because service() calls it before any proxy has
        	// been obtained.
        	gisService = lookup(wsRequest, false);
        }

        if (extension != null) {
            wsdlRequest = new WsdlRequest(RequestTarget.SERVER_OBJECT_EXTENSION);
            wsdlRequest.setExtension(extension);
        } else {
            wsdlRequest = new WsdlRequest(RequestTarget.SERVER_OBJECT);
        }

        // The client's request URL travels with the WSDL request to the service.
        wsdlRequest.setRequestURL(wsRequest.getRequestURL());

        try {
            // No extra request properties are passed, so WSDL requests never carry the privileges
            // added for FeatureServer.
            WSRequestUtil.setRequestProperties(request, wsRequest, wsdlRequest, null);

            //Special case for stream
            //Need to handle in a special way.
            boolean isStreamRequest = streamManager.isStreamRequest(request);
            if (isStreamRequest) {
                wsdlRequest.setEnvProperty("stream", "true");
                // writeToResponse needs to be called before invoking soapRequest
                // Merge will come back immediately & spins a thread.
                streamManager.writeToResponse(wsdlRequest.getRequestID(), response);
            }

            if (AppServer.isAppServerGeronimo()) {
                wsdlResponse = (WsdlResponse) gisService.handleRequest(wsdlRequest);
            } else {
                wsdlResponse = (WsdlResponse) AppServer.getInstance().handleRequest(folder, serviceName, serviceType, wsdlRequest);
            }

            // A stream merge that reports true has already answered, so nothing is written here.
            if (isStreamRequest && streamManager.awaitIfMergeInProgress(wsdlRequest.getRequestID(), 0, null)) {
                return;
            }
        }
        // Retry the original call once for remote exceptions. Timeout exceptions
        // are wrapped in a service wait timeout exception.
        catch (ConcurrentAccessTimeoutException | TimeoutException e) {
            // Stats are recorded before the timeout is wrapped in the service wait timeout
            // message.
            recordStatistics(wsdlRequest, serviceLogger, e);
            throw new Exception(WshLogCode.SERVICE_WAIT_TIMEOUT.params(serviceName + "/" + serviceType).message(), e);
        } catch (Exception e) {
            // Retry here depends only on a RemoteException appearing anywhere in the cause chain,
            // with no exclusion for wait timeouts.
            if (ExceptionUtil.contains(e, RemoteException.class)   ) {
                if (AppServer.isAppServerGeronimo()) {
                    gisService = lookup(wsRequest, true);
                    wsdlResponse = (WsdlResponse) gisService.handleRequest(wsdlRequest);
                } else {
                    wsdlResponse = (WsdlResponse) AppServer.getInstance().handleRequest(
                            wsRequest.getFolderName(),
                            wsRequest.getServiceName(),
                            wsRequest.getServiceType(),
                            wsdlRequest);
                }
            } else {
                recordStatistics(wsdlRequest, serviceLogger, e);
                throw e;
            }

        }

        // No gzip is applied to WSDL output, unlike the SOAP and web paths.
        response.setCharacterEncoding("UTF-8");
        response.setContentType(WSRequestUtil.CONTENT_TYPE_TEXT_XML);

        StreamUtil.writeStringToStream(wsdlResponse.getResponse(), response.getOutputStream());
    }

    /**
     * Builds a WebRequest from the HTTP method, URL, decoded query string and body, dispatches it,
     * and copies content type, status, headers and body from the WebResponse back to the client.
     */
    private void handleWebRequest(HttpServletRequest request, HttpServletResponse response, GISService gisService,
            WSRequest wsRequest) throws Exception {
        String classicFQSN = ServiceNameBuilder.buildClassicFQServiceName(wsRequest.getFolderName(),
                wsRequest.getServiceName(), wsRequest.getServiceType());
        Logger serviceLogger = LoggerFactory.getLogger(classicFQSN, PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

        // Runs before the request is built or dispatched.
        WSRequestUtil.processOriginHeader(request, response);
        String extension = wsRequest.getExtensionName();

        // Make sure the names got from URL is standard
        // e.g. Change /geocodeserver?... to /GeocodeServer?...
        if (extension != null && normalizedExtensionNames.containsKey(StringUtil.normalize(extension, StringUtil.LOWER)))
            extension = normalizedExtensionNames.get(StringUtil.normalize(extension, StringUtil.LOWER));

        // Because the extension was checked against webReqHandlerSet, it is always non-null when
        // called from service().
        WebRequest webRequest = null;

        if (extension != null) {
            webRequest = new WebRequest(RequestTarget.SERVER_OBJECT_EXTENSION);
            webRequest.setExtension(extension);
        } else {
            webRequest = new WebRequest(RequestTarget.SERVER_OBJECT);
        }

        String contentType = request.getContentType();
        String payload = null;
        // Form posts are rebuilt from the parsed parameters, which include those on the query
        // string. Only the first value of each name is kept, and in values only the characters that
        // form syntax reads (%, &, =, + and space) are re-encoded. For example, a=1 and b="x y"
        // give "a=1&b=x%20y", in the order the names are enumerated.
        if (contentType != null && contentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
            StringBuilder payloadBuilder = new StringBuilder();
            // Takes care of RESTClient POST request that still carries parms on the URL
            Enumeration<String> names = request.getParameterNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                String value = request.getParameter(name);
                // Only the first value of each parameter is kept. A value "50%" becomes "50%25",
                // and "a&b" becomes "a%26b".
                value = value.replace("%", "%25").replace("&", "%26").replace("=", "%3D").replace("+", "%2B").replace(" ", "%20"); // Encode form syntax and space
                payloadBuilder.append(name + "=" + value + "&");
            }
            payload = payloadBuilder.toString();
            // Drop the trailing '&'
            if (payload.length() > 0)
                payload = payload.substring(0, payload.length() - 1);
        } else {
            // Non-form bodies are read whole and trimmed of surrounding whitespace.
            payload = StreamUtil.readStringFromStream(request.getInputStream());
            payload = payload.trim();
        }

        // The method is upper-cased to match an HttpMethod constant; a method with no matching
        // constant makes valueOf throw, which service() answers with 400.
        String httpMethod = StringUtil.normalize(request.getMethod(), StringUtil.UPPER);
        String decodedQueryString = WSRequestUtil.getDecodedQueryString(request);

        // The fourth argument is passed as null.
        webRequest.setWebRequest(HttpMethod.valueOf(httpMethod), wsRequest.getRequestURL(), decodedQueryString, null, payload);

        WebResponse webResponse = null;
        try {
            JSONObject requestProperties = wsRequest.getRequestProperties();
            // Privileges are added only when the extension is FeatureServer, exactly as on the
            // SOAP path.
            requestProperties = populateRequestPropertiesWithPortalUserPrivileges(wsRequest, requestProperties);
            WSRequestUtil.setRequestProperties(request, wsRequest, webRequest, requestProperties);

            //Special case for stream
            //Need to handle in a special way.
            boolean isStreamRequest = streamManager.isStreamRequest(request);
            if (isStreamRequest) {
                webRequest.setEnvProperty("stream", "true");
                // writeToResponse needs to be called before invoking soapRequest
                // Merge will come back immediately & spins a thread.
                streamManager.writeToResponse(webRequest.getRequestID(), response);
            }

            if (AppServer.isAppServerGeronimo()) {
                // gisService was looked up in service() and is non-null only when
                // isAppServerGeronimo is true.
                webResponse = (WebResponse) gisService.handleRequest(webRequest);
            } else {
                webResponse = (WebResponse) AppServer.getInstance().handleRequest(
                        wsRequest.getFolderName(),
                        wsRequest.getServiceName(),
                        wsRequest.getServiceType(),
                        webRequest);
            }

            if (isStreamRequest && streamManager.awaitIfMergeInProgress(webRequest.getRequestID(), 0, null)) {
                return;
            }
        } catch (ConcurrentAccessTimeoutException | TimeoutException e) {
            // Unlike the SOAP path, a wait timeout here is recorded as statistics before it is
            // wrapped and thrown.
            recordStatistics(webRequest, serviceLogger, e);
            throw new Exception(WshLogCode.SERVICE_WAIT_TIMEOUT.params(wsRequest.getServiceName() + "/" +
                    wsRequest.getServiceType(),
                    ((System.currentTimeMillis() - webRequest.getStartTime()) / 1000.0)).message(), e);
        } catch (Exception e) {
            // Uses the same one-retry rule as service(): a RemoteException without a wrapped wait
            // timeout, or any exception whose chain holds a TimeoutException.
            if (
                    // Retry if it is remote exception
                    (e instanceof RemoteException &&
                    // But not ServiceNotStarted exception wrapped in remote exception.
                    !ExceptionUtil.contains(e, ConcurrentAccessTimeoutException.class)) || ExceptionUtil.contains(e, TimeoutException.class)) {
                try {
                    if (AppServer.isAppServerGeronimo()) {
                        gisService = lookup(wsRequest, true);
                        webResponse = (WebResponse) gisService.handleRequest(webRequest);
                    } else {
                        webResponse = (WebResponse) AppServer.getInstance().handleRequest(
                                wsRequest.getFolderName(),
                                wsRequest.getServiceName(),
                                wsRequest.getServiceType(), webRequest);
                    }
                } catch (Exception e2) {
                    recordStatistics(webRequest, serviceLogger, e2);
                    throw e2;
                }
            } else {
                recordStatistics(webRequest, serviceLogger, e);
                throw e;
            }
        }

        // When the response carries no content type, the status and headers it carries are not
        // copied and the body is sent as binary.
        if (webResponse.getResponseContentType() == null)
            response.setContentType(WSRequestUtil.CONTENT_TYPE_BINARY);
        else {
            response.setContentType(webResponse.getResponseContentType());
            // The status is set only when it differs from 200, which the servlet container already
            // uses by default.
            if (webResponse.getHttpResponseCode() != HttpServletResponse.SC_OK)
                response.setStatus(webResponse.getHttpResponseCode());

            // Each header value is cast to String and replaces any header of the same name set
            // earlier.
            for (String key : webResponse.getHeaders().keySet())
                response.setHeader(key, (String) webResponse.getHeaders().get(key));
        }

        // If client supports gzip encoding -- send compressed response
        String ae = request.getHeader("Accept-Encoding");
        OutputStream os = null;
        if (ae != null && ae.contains("gzip")) {
            // Client supports gzip encoding
            os = new GZIPOutputStream(response.getOutputStream());
            response.addHeader("Content-Encoding", "gzip");
        } else {
            os = response.getOutputStream();
        }

        // For a file result the response bytes hold a file path, read with the platform default
        // charset; the file is streamed and closed in finally even if writing fails.
        if (webResponse.getResponseDataType() == WebResponseDataType.esriWRDTFileToReturn) {
            byte[] filename = (byte[]) webResponse.getResponse();
            FileInputStream fIn = null;
            try {
                fIn = new FileInputStream(new String(filename));
                StreamUtil.writeToStream(fIn, os);
            } finally {
                if (fIn != null)
                    fIn.close();
            }
        } else {
            // In every other case the response object is cast to raw bytes and written directly.
            byte[] binResponse = (byte[]) webResponse.getResponse();
            StreamUtil.writeBytesToStream(binResponse, os);
        }
    }

    /**
     * Maps a failure to a statistic: a wait timeout logs WAIT_TIMEDOUT plus the wait in seconds, a
     * usage timeout logs nothing, and any other exception logs FAILED. A null logger makes it a
     * no-op.
     */
    private void recordStatistics(Request serverRequest, Logger logger, Exception e) {
        if (logger == null)
            return;

        if (ExceptionUtil.contains(e, ConcurrentAccessTimeoutException.class)) {
            logger.log(Level.STAT, StatLogCode.WAIT_TIMEDOUT);
            logger.log(Level.STAT, StatLogCode.WAIT_TIME,
                    (System.currentTimeMillis() - serverRequest.getStartTime()) / 1000.0);
        } else if (ExceptionUtil.contains(e, AGSUsageTimeoutException.class)) {
            // Don't want to record this as a failed request, because the ags
            // service usage timed out.
            return;
        } else {
            logger.log(Level.STAT, StatLogCode.FAILED);
        }
    }

    /**
     * Resolves the lookup name for the request's fqsn and asks the services directory for a proxy.
     * Names are cached per fqsn, so provider resolution runs only on a cache miss.
     */
    private GISService lookup(WSRequest wsRequest, boolean bNewProxyOnly) throws Exception {

        String fqsn = wsRequest.getFqsn();
        // Repeats the check done in init, so lookups still work after the cached directory has
        // been removed.
        ServicesDirectory directory = Cache.getServicesDirectory();
        if (directory == null) {
            Map<String, Properties> list = adminClient.getClusterLookupInfos();
            directory = new ServicesDirectory(list);
            Cache.putServicesDirectory(directory);
        }

        String lookupName = Cache.getServiceLookupName(fqsn);
        if (lookupName == null) {
            Service service = WSRequestUtil.getService(wsRequest, adminClient);
            // A provider whose type is "service" and that defines folderName, serviceName and
            // serviceType redirects the lookup to that other service's name.
            String provider = service.getProvider();
            if (provider != null) {
                TypeManager typeManager = TypeManager.getTypeManager();
                ProviderInfo providerInfo = typeManager.getProviderInfo(provider);
                if (providerInfo != null &&
                        providerInfo.getProviderType() != null &&
                        providerInfo.getProviderType().equalsIgnoreCase("service")) {
                    Map<String, String> properties = providerInfo.getProperties();
                    if (properties != null &&
                            properties.containsKey("folderName") &&
                            properties.containsKey("serviceName") &&
                            properties.containsKey("serviceType")) {
                        lookupName = ServiceNameBuilder.getServiceLookupName(properties.get("folderName"),
                                properties.get("serviceName"),
                                properties.get("serviceType"));
                        logger.debug("Using the provider information of service " + fqsn + " to lookup object. " + lookupName);
                        Cache.putServiceLookupName(fqsn, lookupName);
                    }
                }
            }
        }

        if (lookupName == null) {
            // The fallback uses the request's own folder, name and type, and is cached just like
            // the provider-based name.
            lookupName = ServiceNameBuilder.getServiceLookupName(wsRequest.getFolderName(),
                    wsRequest.getServiceName(), wsRequest.getServiceType());
            Cache.putServiceLookupName(fqsn, lookupName);
        }

        try {
            logger.log(Level.DEBUG, WshLogCode.LOOKING_UP_SERVICE.params(fqsn));

            // bNewProxyOnly is false for the first call and true for retries after a remote
            // failure.
            return (GISService) directory.lookup(lookupName, bNewProxyOnly);

        } catch (Exception e) {
            // Every lookup failure is rethrown with this message and the original cause, and
            // logged both as SEVERE and at debug level.
            String errMsg = "Service '" + fqsn + "' not found. Check if the service exists and is started.";
            logger.log(Level.SEVERE, WshLogCode.SERVICE_NOT_FOUND.params(fqsn));
            logger.debug(errMsg);
            throw new Exception(errMsg, e);
        }
    }

    /**
     * Adds a privileges array to the request properties, but only for FeatureServer
     * (case-insensitive); other extensions get them back untouched. The same object is modified
     * and returned.
     */
    private JSONObject populateRequestPropertiesWithPortalUserPrivileges(WSRequest request, JSONObject requestProperties)
            throws Exception {
        if (request.getExtensionName() == null || !request.getExtensionName().equalsIgnoreCase("FeatureServer"))
            return requestProperties;

        String cacheLookupKey = null;
        JSONArray privileges = null;

        if (request.getWebSecurityManager().getUser() != null && !request.getWebSecurityManager().getUser().isEmpty()) {
            // The cache key joins the fqsn and the user name with an underscore, so each user has
            // separate privileges for each service.
            cacheLookupKey = request.getFqsn() + "_" + request.getWebSecurityManager().getUser();

            privileges = Cache.getUserPrivileges(cacheLookupKey);
            if (privileges != null) {
                requestProperties.put("privileges", privileges);
                return requestProperties;
            }

            JSONArray allPrivileges = request.getWebSecurityManager().getPortalPrivilegesOfUser();
            // Portal privileges are filtered down to feature privileges before the fallback below
            // is considered.
            privileges = filterAndKeepFeatureServicePrivileges(allPrivileges);
            // A user with no feature privileges who can still get the service with ACCESS
            // privilege through the admin client is given "features:user:edit".
            if (privileges.length() == 0) {
                try {
                    Service s = adminClient.getServiceInFederatedMode(request.getFolderName(), request.getServiceName(),
                            request.getServiceType(), Privilege.ACCESS, null, false);
                    if (s != null)
                        privileges.put("features:user:edit");
                } catch (AdminClientException e) {
                    throw e;
                }
            }

            // The result is cached even when it is empty, so the admin client is asked again only
            // after the entry leaves the cache.
            Cache.putUserPrivileges(cacheLookupKey, privileges);
        } else {
            // Requests without a user name always get "features:user:edit", and that result is
            // never cached.
            privileges = new JSONArray();
            privileges.put("features:user:edit");
        }

        requestProperties.put("privileges", privileges);
        return requestProperties;
    }

    /**
     * Keeps only privileges whose lower-case form starts with "features", and returns them
     * lower-cased; for example ["Features:User:Edit", "portal:user:createItem"] gives
     * ["features:user:edit"]. A null or empty input gives an empty array, never null.
     */
    private JSONArray filterAndKeepFeatureServicePrivileges(JSONArray userPrivileges) {
        JSONArray filteredPrivileges = new JSONArray();
        if (userPrivileges == null || userPrivileges.length() == 0)
            return filteredPrivileges;

        for (int i = 0; i < userPrivileges.length(); i++) {
            String privilege = StringUtil.normalize(userPrivileges.getString(i), StringUtil.NormalizationType.LOWER);
            if (privilege.startsWith("features"))
                filteredPrivileges.put(privilege);
        }

        return filteredPrivileges;
    }

}
