/*
 * Starts the web app from src/main/webapp once per class in an embedded Jetty on localhost, then
 * sends real HTTP requests under /services/. A handler on the root java.util.logging logger copies
 * every log message into a shared buffer. That buffer is emptied before each test, so a test can
 * assert what the server logged. send wraps HttpURLConnection and gathers the status, content type
 * and body of each answer. The tests rely on the sample site's services, extensions and tokens,
 * such as Cities, Basemap, Locator and editor-token.
 */
package com.esri.arcgis.discovery.wsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.wsh.util.Cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the web service handler through the real web.xml, in an embedded Jetty with the sample site.
 */
public class ServiceHandlerServletTest {
	/**
	 * Several tests expect the sample services to answer with this envelope unchanged.
	 */
	private static final String ENVELOPE = "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soap:Body><GetServerInfo/></soap:Body></soap:Envelope>";
	private static Server server;
	private static int port;
	/**
	 * StringBuffer is synchronized because Jetty's request threads append to it while the test
	 * thread reads it.
	 */
	private static final StringBuffer log = new StringBuffer();

	private static class Answer {
		int status;
		String contentType;
		/**
		 * The connection is kept so tests can read response headers after the call.
		 */
		HttpURLConnection connection;
		byte[] body;

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// lets the tests send an Origin header
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		java.util.logging.Logger.getLogger("").addHandler(new Handler() {
			public void publish(LogRecord record) {
				// Only the message text is kept, without level or logger name.
				log.append(record.getMessage()).append('\n');
			}

			public void flush() {
			}

			public void close() {
			}
		});
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		server.addConnector(connector);
		// The context sits at the root, so send's "/services/" prefix is the servlet's own path.
		// Parent loader priority loads classes from the test class path first, so the test and the
		// app share one Cache and the test can read entries the app put there.
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		// The connector uses its default port 0, so the system picks a free one; the real port is
		// only known after start.
		port = connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void clearLog() {
		log.setLength(0);
	}

	/**
	 * Headers come as name, value pairs. Content-Type is set only when there is a body. For
	 * statuses of 400 and above the body is read from the error stream, which can be null and then
	 * gives an empty array.
	 */
	private static Answer send(String method, String path, String contentType, byte[] body, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/services/" + path).openConnection();
		connection.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			connection.setRequestProperty("Content-Type", contentType);
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		Answer answer = new Answer();
		answer.connection = connection;
		answer.status = connection.getResponseCode();
		answer.contentType = connection.getContentType();
		InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		answer.body = in == null ? new byte[0] : StreamUtil.readBytesFromStream(in, -1);
		return answer;
	}

	/** Success is logged after the answer is written, so the client may see the answer first. */
	private static boolean logged(String text) throws InterruptedException {
		// Polls at most 50 times at 100 ms, about five seconds, and then checks once more.
		for (int i = 0; i < 50 && !log.toString().contains(text); i++) {
			Thread.sleep(100);
		}
		return log.toString().contains(text);
	}

	private static Answer soap(String path, String envelope, String... headers) throws Exception {
		return send("POST", path, "text/xml", envelope.getBytes(StandardCharsets.UTF_8), headers);
	}

	private static String gunzip(byte[] body) throws Exception {
		return new String(StreamUtil.readBytesFromStream(new GZIPInputStream(new ByteArrayInputStream(body)), -1),
				StandardCharsets.UTF_8);
	}

	/**
	 * The sample web handler answers with JSON describing what it received, such as method,
	 * payload, query, extension and requestProperties.
	 */
	private static JSONObject hostAnswer(Answer answer) {
		assertEquals(200, answer.status);
		return new JSONObject(answer.text());
	}

	@Test
	public void soapRequestGetsTheServiceAnswerPlainOrGzip() throws Exception {
		Answer plain = soap("Cities/MapServer", ENVELOPE);
		assertEquals(200, plain.status);
		assertTrue(plain.contentType.startsWith("text/xml"));
		assertEquals(ENVELOPE, plain.text());

		// HttpURLConnection does not decompress gzip by itself, so the body is gunzipped here.
		Answer gzip = soap("Cities/MapServer", ENVELOPE, "Accept-Encoding", "gzip");
		assertEquals("gzip", gzip.connection.getHeaderField("Content-Encoding"));
		assertEquals(ENVELOPE, gunzip(gzip.body));
	}

	@Test
	public void binaryRequestGetsTheAnswerBytesAndAnEmptyBodyIsRefused() throws Exception {
		// The zero and 0xff bytes check that the body comes back byte for byte rather than as
		// text.
		byte[] bytes = {0, 1, 2, (byte) 0xff};
		Answer answer = send("POST", "Cities/MapServer", "application/octet-stream", bytes);
		assertEquals(200, answer.status);
		assertTrue(answer.contentType.startsWith("application/octet-stream"));
		assertTrue(Arrays.equals(bytes, answer.body));

		assertEquals(400, send("POST", "Cities/MapServer", "application/octet-stream", new byte[0]).status);
	}

	@Test
	public void wsdlNamesTheServiceAndTheRequestUrl() throws Exception {
		// The quote after the URL in the answer shows that the plain request URL is used, without
		// "?wsdl".
		Answer answer = send("GET", "Cities/MapServer?wsdl", null, null);
		assertEquals(200, answer.status);
		assertTrue(answer.contentType.startsWith("text/xml"));
		assertTrue(answer.text().contains("Cities.MapServer"));
		assertTrue(answer.text().contains("http://localhost:" + port + "/services/Cities/MapServer\""));
	}

	@Test
	public void enabledExtensionAnswersAndDisabledOneIsForbidden() throws Exception {
		Answer enabled = soap("Cities/MapServer/NAServer", ENVELOPE);
		assertEquals(200, enabled.status);
		assertEquals(ENVELOPE, enabled.text());
		// WCSServer is expected to be disabled on Cities, so the request gets 403 instead of an
		// answer.
		assertEquals(403, soap("Cities/MapServer/WCSServer", ENVELOPE).status);
	}

	@Test
	public void tilesOnlyServiceGetsTheFaultDocument() throws Exception {
		// Both a SOAP call and a WSDL request to the tiles-only service get status 200 with a SOAP
		// fault in the body.
		for (Answer answer : new Answer[] {soap("Basemap/MapServer", ENVELOPE), send("GET", "Basemap/MapServer?wsdl", null, null)}) {
			assertEquals(200, answer.status);
			assertTrue(answer.text().contains("<faultstring>Service is TilesOnly"));
		}
	}

	@Test
	public void shortGeocodeTokenFaultsBecomeHttpStatuses() throws Exception {
		// Builds 200 spaces by replacing the zero chars of a new char array, putting that much
		// text ahead of the fault.
		String filler = new String(new char[200]).replace('\0', ' ');
		String required = "<soap:Envelope>" + filler + "<faultstring>Token required.</faultstring></soap:Envelope>";
		String expired = "<soap:Envelope>" + filler + "<faultstring>Token expired.</faultstring></soap:Envelope>";
		assertEquals(499, soap("Locator/GeocodeServer", required).status);
		assertEquals(498, soap("Locator/GeocodeServer", expired).status);
		// The same answer from another service type is passed on
		assertEquals(200, soap("Cities/MapServer", required).status);
	}

	@Test
	public void errorPathsAndLogging() throws Exception {
		// A body of only whitespace counts as empty and gives 400.
		assertEquals(400, soap("Cities/MapServer", " \n ").status);

		assertEquals(400, soap("Nowhere/MapServer", ENVELOPE).status);
		assertTrue(log.toString().contains("Error handling a request for Nowhere.MapServer."));

		// VIEWID in upper case still shows up in the log as viewId=7, because parameters are
		// looked up ignoring case.
		assertEquals(200, soap("Elevation/ImageServer?VIEWID=7", ENVELOPE).status);
		assertTrue(log.toString().contains("viewId=7"));
		// The trailing newline makes sure this is the message for no user, since the user form
		// continues with " from user".
		assertTrue(logged("Responding to a request for Elevation.ImageServer.\n"));

		assertEquals(200, soap("Cities/MapServer?token=editor-token", ENVELOPE).status);
		assertTrue(logged("Responding to a request for Cities.MapServer from user editor."));
	}

	@Test
	public void webHandlerAnswerCopiesTypeAndHeaders() throws Exception {
		Answer answer = send("GET", "Cities/MapServer/KmlServer?f=json", null, null);
		JSONObject json = hostAnswer(answer);
		assertEquals("application/json", answer.contentType);
		assertTrue(answer.connection.getHeaderField("ETag") != null);
		assertEquals("GET", json.getString("method"));

		Answer gzip = send("GET", "Cities/MapServer/KmlServer?f=json", null, null, "Accept-Encoding", "gzip");
		// The gzipped answer must decode to the same JSON as the plain one.
		assertEquals(json.toString(), new JSONObject(gunzip(gzip.body)).toString());
	}

	@Test
	public void fileToReturnAnswerStreamsTheFileUnderTheNormalizedExtension() throws Exception {
		// The lower-case "kmlserver" in the URL comes back to the host as "KmlServer", and f=kmz
		// sets the KMZ content type.
		Answer answer = send("GET", "Cities/MapServer/kmlserver?f=kmz", null, null);
		assertEquals("application/vnd.google-earth.kmz", answer.contentType);
		assertEquals("KmlServer", hostAnswer(answer).getString("extension"));
	}

	@Test
	public void webHandlerPayloadMethodAndQueryReachTheHost() throws Exception {
		// The query parameter c=3 ends up in the payload together with the form fields.
		JSONObject form = hostAnswer(send("POST", "Cities/MapServer/KmlServer?c=3", "application/x-www-form-urlencoded",
				"a=1&b=x+y&w=k%3D1%26m%2B%25".getBytes(StandardCharsets.UTF_8)));
		assertEquals("POST", form.getString("method"));
		String[] pairs = form.getString("payload").split("&");
		// Sorting removes any dependence on pair order. Note that "x+y" comes back as "x%20y",
		// while w's escapes stay as sent.
		Arrays.sort(pairs);
		assertEquals("[a=1, b=x%20y, c=3, w=k%3D1%26m%2B%25]", Arrays.toString(pairs));

		JSONObject raw = hostAnswer(send("PUT", "Cities/MapServer/KmlServer?q=a%20b", "application/json",
				"  {\"x\": 1}\n".getBytes(StandardCharsets.UTF_8)));
		assertEquals("{\"x\": 1}", raw.getString("payload"));
		assertEquals("PUT", raw.getString("method"));
		assertEquals("q=a b", raw.getString("query"));
	}

	@Test
	public void originGetsCorsHeaders() throws Exception {
		Answer answer = send("GET", "Cities/MapServer/KmlServer", null, null, "Origin", "http://maps.example");
		assertEquals("http://maps.example", answer.connection.getHeaderField("Access-Control-Allow-Origin"));
		assertEquals("true", answer.connection.getHeaderField("Access-Control-Allow-Credentials"));
		assertEquals("Origin", answer.connection.getHeaderField("Vary"));
	}

	private static String privileges(String query) throws Exception {
		return hostAnswer(send("GET", "Cities/MapServer/FeatureServer" + query, null, null))
				.getJSONObject("requestProperties").getJSONArray("privileges").toString();
	}

	@Test
	public void featureServerGetsTheUserFeaturePrivileges() throws Exception {
		// An anonymous request gets only the edit privilege, editor-token adds fulledit, and
		// viewer-token gets edit alone.
		assertEquals("[\"features:user:edit\"]", privileges(""));
		assertEquals("[\"features:user:edit\",\"features:user:fulledit\"]", privileges("?token=editor-token"));
		assertEquals("[\"features:user:edit\"]", privileges("?token=viewer-token"));
		assertEquals("[\"features:user:edit\"]", Cache.getUserPrivileges("Cities.MapServer_viewer").toString());
		// Only FeatureServer gets privileges
		assertEquals("{}", hostAnswer(send("GET", "Cities/MapServer/KmlServer?token=editor-token", null, null))
				.getJSONObject("requestProperties").toString());
	}

	@Test
	public void unknownHttpMethodIsRefused() throws Exception {
		// HttpURLConnection refuses PATCH as a method, so the request is written by hand. Only the
		// first 12 bytes, the status line prefix, are read.
		Socket socket = new Socket("localhost", port);
		socket.getOutputStream().write(("PATCH /services/Cities/MapServer/KmlServer HTTP/1.1\r\nHost: localhost\r\n"
				+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		byte[] head = new byte[12];
		new java.io.DataInputStream(socket.getInputStream()).readFully(head);
		socket.close();
		assertEquals("HTTP/1.1 400", new String(head, StandardCharsets.US_ASCII));
		assertTrue(log.toString().contains("Error handling a request for Cities.MapServer."));
	}

	@Test
	public void streamedSoapAnswerReachesTheClient() throws Exception {
		Answer answer = soap("Cities/MapServer?stream=true", ENVELOPE);
		assertEquals(200, answer.status);
		assertEquals(ENVELOPE, answer.text());
		assertTrue(log.toString().contains("Streaming the answer to request"));
		assertTrue(logged("Responding to a request for Cities.MapServer"));
		// Splitting with limit -1 and subtracting one counts the occurrences, e.g. one message
		// gives two pieces and a count of 1.
		assertEquals(1, log.toString().split("Responding to a request for Cities.MapServer", -1).length - 1);
	}

	@Test
	public void unknownStreamResponseIdIsRefused() throws Exception {
		// A stream response ID that matches no pending request gives 400, and the ID is logged.
		assertEquals(400, soap("Cities/MapServer", ENVELOPE, "X-Stream-Response-ID", "no-such-request").status);
		assertTrue(log.toString().contains("no-such-request"));
	}

	@Test
	public void servicesDirectoryFollowsAServiceProviderAndFailsOnAMissingOne() throws Exception {
		// The test sets this property and clears it in finally, so other tests run without it.
		System.setProperty("discovery.appserver", "geronimo");
		try {
			Answer answer = send("GET", "Transport/Roads/MapServer?wsdl", null, null);
			assertTrue(answer.text().contains("name=\"Cities.MapServer\""));
			// The resolved lookup name is cached under the requested name.
			assertEquals("Cities.MapServer", Cache.getServiceLookupName("Transport/Roads.MapServer"));

			assertEquals(400, soap("Transport/Rail/MapServer", ENVELOPE).status);
			assertTrue(log.toString().contains("Service Transport/Rail.MapServer not found."));
		} finally {
			System.clearProperty("discovery.appserver");
		}
	}
}
