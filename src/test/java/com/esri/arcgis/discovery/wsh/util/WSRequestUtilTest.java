/*
 * Checks WSRequestUtil's static helpers against an HttpServletRequest built as a dynamic proxy
 * over plain maps, with no container. The proxy answers only the methods listed in request. Any
 * other call throws UnsupportedOperationException, so a helper that needs more of the request
 * fails the test.
 */
package com.esri.arcgis.discovery.wsh.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The request rules that the jobs rest on.
 */
public class WSRequestUtilTest {

	/** A GET request with the given content type, query string, parameters and headers (name, value, ...). */
	private static HttpServletRequest request(final String contentType, final String query,
			final Map<String, String[]> params, String... headers) {
		// A LinkedHashMap keeps the headers in the order given, so getHeaderNames lists them in
		// that order.
		final Map<String, String> headerMap = new LinkedHashMap<String, String>();
		for (int i = 0; i < headers.length; i += 2) {
			headerMap.put(headers[i], headers[i + 1]);
		}
		// A per-request map backs getAttribute and setAttribute, so helpers may store and read
		// values on the request.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		return (HttpServletRequest) Proxy.newProxyInstance(WSRequestUtilTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getContentType": return contentType;
						case "getQueryString": return query;
						case "getMethod": return "GET";
						case "getCharacterEncoding": return "UTF-8";
						case "getParameterMap": return params;
						case "getParameterNames": return Collections.enumeration(params.keySet());
						// Like the servlet API, getParameter gives the first value, or null when
						// the name is absent.
						case "getParameter": return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
						case "getHeaderNames": return Collections.enumeration(headerMap.keySet());
						case "getHeader": return headerMap.get(args[0]);
						case "getAttribute": return attributes.get(args[0]);
						case "setAttribute": return attributes.put((String) args[0], args[1]);
						default: throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	private static final Map<String, String[]> NONE = Collections.emptyMap();

	@Test
	public void binaryRequestsAreThoseWithAnOctetStreamContentType() throws Exception {
		// The octet-stream type matches ignoring case. A text type with a charset, or no content
		// type at all, is not binary.
		assertTrue(WSRequestUtil.isRequestBinary(request("Application/Octet-Stream", null, NONE)));
		assertFalse(WSRequestUtil.isRequestBinary(request("text/xml; charset=utf-8", null, NONE)));
		assertFalse(WSRequestUtil.isRequestBinary(request(null, null, NONE)));
	}

	@Test(expected = NullPointerException.class)
	public void aMissingRequestIsRefused() throws Exception {
		WSRequestUtil.isRequestBinary(null);
	}

	@Test
	public void parametersAreFoundIgnoringCase() {
		Map<String, String[]> params = Collections.singletonMap("ViewId", new String[] {"7", "8"});
		// With two values for ViewId, both lookups give the first, "7".
		HttpServletRequest request = request(null, "ViewId=7&ViewId=8", params);
		assertEquals("7", WSRequestUtil.getParameterIgnoreCase("ViewId", request));
		assertEquals("7", WSRequestUtil.getParameterIgnoreCase("viewid", request));
		assertNull(WSRequestUtil.getParameterIgnoreCase("token", request));
		assertTrue(WSRequestUtil.containsParameterIgnoreCase("VIEWID", request));
		assertFalse(WSRequestUtil.containsParameterIgnoreCase("wsdl", request));
	}

	@Test
	public void decodedValuesKeepTheirCharactersAndIsoDecodedOnesAreDecodedAgain() {
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("where", new String[] {"Köln \u5730"});
		// These two characters are the UTF-8 bytes of ö read as ISO-8859-1, and the helper is
		// expected to turn them back into "Köln". The "where" value has to come back unchanged.
		params.put("legacy", new String[] {"K\u00c3\u00b6ln"});
		HttpServletRequest request = request(null, null, params);
		assertEquals("Köln \u5730", WSRequestUtil.getParameterIgnoreCase("where", request));
		assertEquals("Köln \u5730", WSRequestUtil.getParameterIgnoreCase("WHERE", request));
		assertEquals("Köln", WSRequestUtil.getParameterIgnoreCase("legacy", request));
	}

	@Test
	public void headersAreFoundIgnoringCaseAndRefererStandsForReferrer() {
		// The empty x-empty header gives null, and the Referer value is expected to come back with
		// its spaces trimmed.
		HttpServletRequest request = request(null, null, NONE, "x-empty", "", "Referer", " http://maps.example/ ",
				"ACCEPT", "text/xml");
		assertEquals("text/xml", WSRequestUtil.getHeaderIgnoreCase("Accept", request));
		// Asking for "referrer" finds the Referer header.
		assertEquals("http://maps.example/", WSRequestUtil.getHeaderIgnoreCase("referrer", request));
		assertEquals("http://maps.example/", WSRequestUtil.getHeaderIgnoreCase("REFERER", request));
		assertNull(WSRequestUtil.getHeaderIgnoreCase("x-empty", request));
	}

	@Test
	public void queryStringIsDecodedAndNeverNull() {
		assertEquals("where=name = 'Köln'&f=json",
				WSRequestUtil.getDecodedQueryString(request(null, "where=name+%3D+%27K%C3%B6ln%27&f=json", NONE)));
		assertEquals("", WSRequestUtil.getDecodedQueryString(request(null, null, NONE)));
		assertEquals("", WSRequestUtil.getDecodedQueryString(request(null, "bad=%zz", NONE)));
		assertEquals("", WSRequestUtil.getDecodedQueryString(null));
	}
}
