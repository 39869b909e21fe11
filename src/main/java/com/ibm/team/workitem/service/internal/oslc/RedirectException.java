/*
 * Unchecked exception that carries a redirect target, a flag saying whether that target is an OSLC
 * resource, and extra response headers. Callers add headers before throwing, and the headers can
 * then be read back, read-only, from the exception.
 */
package com.ibm.team.workitem.service.internal.oslc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RedirectException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private final IResponseResource fResponseResource;
	private final boolean fToOSLCResource;
	private final Map<String, String> fResponseHeaders = new HashMap<String, String>();
	
	public RedirectException(IResponseResource responseResource) {
		// Without an explicit flag, the target counts as an OSLC resource.
		this(responseResource, true);
	}

	public RedirectException(IResponseResource responseResource, boolean toOSLCResource) {
		fResponseResource = responseResource;
		fToOSLCResource = toOSLCResource;
	}

	public void addResponseHeader(String header, String value) {
		// Headers are kept in a HashMap, so adding the same header name again replaces its earlier
		// value.
		fResponseHeaders.put(header, value);
	}
	
	public Map<String, String> getResponseHeaders() {
		// Read-only view of the live map, so headers added later still show through it.
		return Collections.unmodifiableMap(fResponseHeaders);
	}
	
	public IResponseResource getResponseResource() {
		return fResponseResource;
	}

	public boolean isToOSLCResource() {
		return fToOSLCResource;
	}

	
}
