// Stand-in for the GIS server's service containers (host code that can't be had here): each request is
// answered from itself, so that what the web service handler sends can be seen in the answer.
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.WebRequest;
import com.esri.arcgis.discovery.WebResponse;
import com.esri.arcgis.discovery.WebResponseDataType;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppServer {
    private static final AppServer instance = new AppServer();
    private final Logger logger = LoggerFactory.getLogger("appserver", PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    /** True when the system property discovery.appserver is geronimo. */
    public static boolean isAppServerGeronimo() {
        return "geronimo".equals(System.getProperty("discovery.appserver"));
    }

    public static AppServer getInstance() {
        return instance;
    }

    public Response handleRequest(String folder, String name, String type, Request request) throws Exception {
        String fqsn = ServiceNameBuilder.buildFQServiceName(folder, name, type);
        logger.log(Level.INFO, new LogCode.DebugLogCode("Request " + request.getRequestID() + " to " + fqsn + " ("
                + request.getTarget() + " " + request.getExtension() + ", user "
                + (request.getSecurityCredential() == null ? null : request.getSecurityCredential().getUsername())
                + "), env properties " + request.getEnvProperties()));
        Response response;
        String contentType;
        byte[] body;
        if (request instanceof SoapRequest) {
            String soap = ((SoapRequest) request).getSoapRequest();
            response = new SoapResponse(soap);
            contentType = "text/xml";
            body = soap.getBytes(StandardCharsets.UTF_8);
        } else if (request instanceof BinaryRequest) {
            body = ((BinaryRequest) request).getBinaryRequest();
            response = new BinaryResponse(body);
            contentType = "application/octet-stream";
        } else if (request instanceof WsdlRequest) {
            String wsdl = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" name=\"" + fqsn + "\">"
                    + "<service name=\"" + fqsn + "\"><port name=\"" + name + "Port\">"
                    + "<address xmlns=\"http://schemas.xmlsoap.org/wsdl/soap/\" location=\""
                    + ((WsdlRequest) request).getRequestURL() + "\"/></port></service></definitions>";
            response = new WsdlResponse(wsdl);
            contentType = "text/xml";
            body = wsdl.getBytes(StandardCharsets.UTF_8);
        } else {
            WebRequest web = (WebRequest) request;
            JSONObject json = new JSONObject().put("service", fqsn).put("extension", web.getExtension())
                    .put("method", web.getHttpMethod().name()).put("url", web.getRequestURL())
                    .put("query", web.getQueryString()).put("payload", web.getPayload())
                    .put("requestProperties", new JSONObject(web.getEnvProperty("requestProperties")));
            body = json.toString().getBytes(StandardCharsets.UTF_8);
            Map<String, Object> headers = new HashMap<String, Object>();
            headers.put("ETag", "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"");
            if (("&" + web.getQueryString() + "&").toLowerCase().contains("&f=kmz&")) {
                contentType = "application/vnd.google-earth.kmz";
                File file = File.createTempFile("answer", ".kmz");
                file.deleteOnExit();
                Files.write(file.toPath(), body);
                response = new WebResponse(contentType, 200, headers, WebResponseDataType.esriWRDTFileToReturn,
                        file.getPath().getBytes());
            } else {
                contentType = "application/json";
                response = new WebResponse(contentType, 200, headers, WebResponseDataType.esriWRDTPayload, body);
            }
        }
        if ("true".equals(request.getEnvProperty("stream"))) {
            streamBack(request, contentType, body);
        }
        return response;
    }

    /** Posts the answer to the request's original URL under its request ID, as a streaming service does. */
    private void streamBack(Request request, String contentType, byte[] body) throws IOException {
        String url = request.getEnvProperty("OriginalRequestURL");
        logger.log(Level.INFO, new LogCode.DebugLogCode("Streaming the answer to request " + request.getRequestID()
                + " back to " + url));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("X-Stream-Response-ID", request.getRequestID());
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status >= 400) {
            throw new IOException("The stream-back request got HTTP " + status);
        }
    }
}
