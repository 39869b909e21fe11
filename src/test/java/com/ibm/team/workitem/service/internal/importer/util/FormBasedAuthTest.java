/*
 * Feeds response cookie headers for one URI into the session cookie handler, then reads back the
 * Cookie header it answers for other URIs. This shows path and host matching and the ordering of
 * matching cookies.
 */
package com.ibm.team.workitem.service.internal.importer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.workitem.service.internal.importer.util.FormBasedAuth.JazzSessionCookieHandler;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FormBasedAuthTest {

	@Test
	public void cookieHandlerAnswersMatchingCookiesMostSpecificPathFirst() throws Exception {
		JazzSessionCookieHandler handler = new JazzSessionCookieHandler();
		URI uri = URI.create("http://Host.example/app/x");
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		// S is set at paths / and /app, and T at /other. The X-Other header is not a cookie
		// header.
		headers.put("Set-Cookie", Arrays.asList("S=1; Path=/", "S=2; Path=/app", "T=3; Path=/other"));
		headers.put("X-Other", Arrays.asList("U=4"));
		handler.put(uri, headers);
		// The lower-case set-cookie2 header sets S at /app again. The expected result below holds
		// S=22 and no S=2.
		handler.put(uri, Collections.singletonMap("set-cookie2", Arrays.asList("S=22; Path=/app")));

		Map<String, List<String>> none = new HashMap<String, List<String>>();
		// For /app/y, S=22 (path /app) comes before S=1 (path /), and T is left out. The stored
		// host was "Host.example", so the host comparison ignores case.
		assertEquals(Arrays.asList("S=22", "S=1"), handler.get(URI.create("http://host.example/app/y"), none).get("Cookie"));
		assertEquals(new HashSet<String>(Arrays.asList("S=1", "T=3")), new HashSet<String>(handler.get(URI.create("http://host.example/other"), none).get("Cookie")));
		// A different host gets no Cookie entry at all, so the map is empty.
		assertTrue(handler.get(URI.create("http://elsewhere/app"), none).isEmpty());
	}

}
