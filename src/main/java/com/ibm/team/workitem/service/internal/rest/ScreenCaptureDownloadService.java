/*
 * Serves a fixed set of bundled screen-capture files over HTTP GET, with anonymous access allowed.
 * A request is checked against a list of allowed names, then passed through conditional-request
 * handling with a constant version. If still unanswered, the content type is picked by file
 * extension and the classpath resource is streamed to the response in chunks.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.repository.common.AllowAnonymousAccess;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.workitem.common.internal.util.StreamUtils;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@AllowAnonymousAccess
public class ScreenCaptureDownloadService extends TeamRawService implements IScreenCaptureDownloadService {
	
	private static final String CONTENT_LENGTH = "Content-Length"; //$NON-NLS-1$
	private static final String CONTENT_TYPE_JAR = "application/java-archive"; //$NON-NLS-1$
	private static final String CONTENT_TYPE_IMAGE_PNG = "image/png"; //$NON-NLS-1$
	private static final String PNG_EXT = ".png"; //$NON-NLS-1$
	
	/**
	 * Matching is exact, so any name outside this list, including one with a directory prefix,
	 * gets 400.
	 */
	private static final List<String> VALID_GETS = Arrays.asList(new String[] {
		"splash.png", //$NON-NLS-1$
		"capture.jar", //$NON-NLS-1$
		"swt-372-win32.jar", //$NON-NLS-1$
		"swt-372-gtk32.jar", //$NON-NLS-1$
		"swt-372-cocoa32.jar", //$NON-NLS-1$
		"swt-372-win64.jar", //$NON-NLS-1$
		"swt-372-gtk64.jar", //$NON-NLS-1$
		"swt-372-cocoa64.jar"	 //$NON-NLS-1$
	});
	
	/**
	 * The same value is used for every file in conditional-request handling.
	 */
	private static final long VERSION = 1269882833125L;
	
	public void perform_GET(String uri, HttpServletRequest request,	HttpServletResponse response) throws IOException {
		
		if (uri == null || uri.length() <= 0 || !VALID_GETS.contains(uri)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// A true result means HttpUtils has already answered the request, so no body is written.
		if (HttpUtils.handleLastModified(VERSION, request, response)) return;
		
		// Only splash.png ends in .png; every other listed name gets the jar type.
		if (uri.endsWith(PNG_EXT)) {
			response.setContentType(CONTENT_TYPE_IMAGE_PNG);
		} else {
			response.setContentType(CONTENT_TYPE_JAR);
		}
		
		URLConnection connection = getClass().getResource("/resources/screencapture/" + uri).openConnection(); //$NON-NLS-1$
		int fileSize = connection.getContentLength();
		// getContentLength returns -1 when the length is unknown, and the headers are then
		// omitted.
		if (fileSize > 0) {
			response.setHeader(CONTENT_LENGTH, String.valueOf(fileSize));
			response.setContentLength(fileSize);
		}
		
		InputStream inS = connection.getInputStream();
		OutputStream outS = response.getOutputStream();
		try {
			byte buffer[] = new byte[32 * 1024];
			int nRead = 0;
			while ((nRead = inS.read(buffer)) != -1) {
				outS.write(buffer, 0, nRead);
			}
		} catch (IOException e) {
		} finally {
			// Runs whether the copy finishes or throws, so both streams get closed.
			StreamUtils.silentClose(inS);
			StreamUtils.silentClose(outS);
		}
		
		response.setStatus(200);
	}
}
