/*
 * Wraps an HttpServletRequest to answer the body, header and content-negotiation queries of
 * IResourceRequest. The body content type, requested content type and parameters are each worked
 * out on first use and cached, so later changes to the servlet request are not seen. The requested
 * type comes first from the original path through ContentTypeRegistry, then from the Accept
 * header, with XML as the default.
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ResourceRequest implements IResourceRequest {

	private final HttpServletRequest request;

	private ContentType bodyContentType;
	private ContentType requestedContentType;
	private RequestParameters parameters;

	/**
	 * Path as received, kept so the requested content type can be read from it.
	 */
	private final String originalPath;

	public ResourceRequest(String originalPath, HttpServletRequest request) {
		this.request = request;
		this.originalPath = originalPath;
	}

	public InputStream getInputStream() throws IOException {
		return this.request.getInputStream();
	}

	public ContentType getBodyContentType() {
		if (this.bodyContentType == null) {
			String contentType = this.request.getContentType();
			// A request with no Content-Type becomes UNKNOWN, which getParameters treats like form
			// data.
			this.bodyContentType = (contentType == null) ? ContentType.UNKNOWN
					: new ContentType(contentType);
		}
		return this.bodyContentType;
	}

	public Charset getBodyCharset() {
		String encoding = this.request.getCharacterEncoding();
		// Charset.forName throws for an illegal or unsupported encoding name.
		return encoding == null ? null : Charset.forName(encoding);
	}

	public int getBodyContentLength() {
		// The servlet API gives -1 when the length is unknown.
		return this.request.getContentLength();
	}

	public Charset getRequestedCharset() {
		// Always null; no requested charset is derived.
		return null;
	}

	public String getOriginalPath() {
		return originalPath;
	}

	/**
	 * Get the content type that the resource was requested in.
	 */
	public ContentType getRequestedContentType() {
		if (this.requestedContentType == null) {
			ContentTypeRegistry.TypedPath path = ContentTypeRegistry.getInstance().getTypedPath(this.originalPath);
			ContentType contentType = path.getContentType();
			if (ContentType.UNKNOWN.equals(contentType)) {
				Enumeration<?> headers = this.request.getHeaders("Accept");
				if (headers.hasMoreElements()) {
					HttpUtil.MediaType mediaType = ServerHttpUtil.getMediaType(headers);
					// Wildcard or unrecognized Accept values leave the type UNKNOWN, which becomes
					// XML below.
					if (mediaType != HttpUtil.MediaType.ANY
							&& mediaType != HttpUtil.MediaType.UNKNOWN)
						contentType = new ContentType(mediaType.toString());
				}
			}
			this.requestedContentType = ContentType.UNKNOWN
					.equals(contentType) ? ContentType.XML : contentType;
		}
		return this.requestedContentType;
	}

	public RequestParameters getParameters() {
		if (this.parameters == null) {
			this.parameters = new RequestParameters();
			ContentType.MULTIPART_FORMDATA.sameMimeType(getBodyContentType());
			// Only form-urlencoded or untyped bodies are read through the servlet parameter map;
			// other bodies, multipart included, keep an empty RequestParameters.
			if (ContentType.FORM_URLENCODED.sameMimeType(getBodyContentType())
					|| ContentType.UNKNOWN.sameMimeType(getBodyContentType())) {
				try {
					this.parameters = createFromURLEncoded();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return this.parameters;
	}

	private RequestParameters createFromURLEncoded() throws IOException {
		RequestParameters parameters = new RequestParameters();
		Map<String, String[]> params = this.request.getParameterMap();
		for (Map.Entry<String, String[]> entry : params.entrySet())
			for (String value : entry.getValue())
				parameters.addParameter(entry.getKey(), new RequestParameters.Parameter(value));
		return parameters;
	}

	public Timestamp getDateHeader(String name) {
		long value = this.request.getDateHeader(name);
		// The servlet API returns -1 for an absent date header, mapped here to null.
		return value == -1 ? null : new Timestamp(value);
	}

	public String getStringHeader(String name) {
		Enumeration<?> headers = this.request.getHeaders(name);
		// Returns only the first value when the header is repeated.
		return (String) (headers.hasMoreElements() ? headers.nextElement()
				: null);
	}
}
