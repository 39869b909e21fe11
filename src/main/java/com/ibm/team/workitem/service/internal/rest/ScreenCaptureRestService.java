/*
 * Serves a screen-capture client through two HTTP handlers. A GET builds a JNLP launch descriptor
 * in memory and streams it back. The descriptor carries as Base64 properties the repository URL,
 * the requested work item and project identifiers, an optional title and description, the caller's
 * cookies and Authorization header. With skipInfoDialog, the GET first stores a flag on the
 * caller's contributor details. A POST accepts an image body, checks its type, project, work item
 * and declared length, stores it as content, wraps it in an attachment and links that attachment
 * to the work item before saving it. Both handlers split the raw query string themselves, so
 * values arrive still percent-encoded.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.Base64;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.util.AttachmentBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * perform_GET and perform_POST receive the servlet request and response directly, so all parameter
 * parsing, status codes and body writing happen in this class.
 */
public class ScreenCaptureRestService extends TeamRawService implements IScreenCaptureRestService {

	private static final String JNLP_MIME_TYPE = "application/x-java-jnlp-file"; //$NON-NLS-1$
	private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$
	private static final String AUTH_HEADER = "Authorization"; //$NON-NLS-1$
	private static final String CONTENT_LENGTH = "Content-Length"; //$NON-NLS-1$
	private static final String CONTENT_TYPE = "Content-Type";  //$NON-NLS-1$
	
	/**
	 * Both separators are passed to String.split, which treats them as regular expressions;
	 * neither character has a special regex meaning.
	 */
	private static final String CHAR_EQUAL = "="; //$NON-NLS-1$
	private static final String CHAR_AMP = "&"; //$NON-NLS-1$
	
	private static final String PARAM_PROJECT_ID = "projectId"; //$NON-NLS-1$
	private static final String PARAM_ITEM_ID = "itemId"; //$NON-NLS-1$
	private static final String PARAM_ITEM_NR = "itemNr"; //$NON-NLS-1$
	/**
	 * Query keys are compared before any URL decoding, so the colon in dc:name must appear here in
	 * its percent-encoded form.
	 */
	private static final String PARAM_DC_TITLE = "dc%3Aname"; //$NON-NLS-1$
	private static final String PARAM_DC_DESCRIPTION = "dc%3Adescription"; //$NON-NLS-1$
	private static final String PARAM_ITEM_LOCATION = "itemLocation"; //$NON-NLS-1$
	/**
	 * Only the key's presence matters; whatever value follows it is ignored.
	 */
	private static final String PARAM_SKIP_INFO_DIALOG = "skipInfoDialog"; //$NON-NLS-1$

	/**
	 * These three exact strings are the only Content-Type values that isValidContentType accepts
	 * for an upload.
	 */
	private static final String IMAGE_BMP = "image/bmp"; //$NON-NLS-1$
	private static final String IMAGE_JPEG = "image/jpeg"; //$NON-NLS-1$
	private static final String IMAGE_PNG = "image/png"; //$NON-NLS-1$
	
	private static final String CAPTURE_DOWNLOAD_SERVICE = "com.ibm.team.workitem.service.internal.rest.IScreenCaptureDownloadService"; //$NON-NLS-1$
	
	/**
	 * Produces the launch file in three steps: collect cookies and the Authorization header, read
	 * the query parameters (optionally saving the skip-dialog preference), then write the JNLP
	 * bytes as the response body.
	 */
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Rebuilds a Cookie header value from the parsed cookies; for cookies a=1 and b=2 the
		// builder holds "a=1; b=2; " until the trailing separator is trimmed.
		StringBuilder cookies = new StringBuilder();
		Cookie[] requestCookies = request.getCookies();
		if (requestCookies != null) {
			for (Cookie c : requestCookies) {
				if (c.getName() != null && c.getValue() != null) {
					cookies.append(c.getName()).append(CHAR_EQUAL).append(c.getValue()).append("; "); //$NON-NLS-1$
				}
			}
			// Trimming only when something was appended keeps the two-character delete in range;
			// any appended entry is at least "=; " long.
			if (cookies.length() > 0) {
				cookies.delete(cookies.length() - 2, cookies.length());	
			}
		}

		// May be null, in which case getJnlp omits the jnlp.prop5 property.
		String authHeader = request.getHeader(AUTH_HEADER);

		String itemId = null;
		String itemNr = null;
		String projectId = null;
		String dcTitle = null;
		String dcDescription = null;
		
		boolean skipInfoDialog = false;
		
		if (request.getQueryString() != null) {
			String[] parms = request.getQueryString().split(CHAR_AMP);
			for (int i = 0; i < parms.length; i++) {
				// The -1 limit keeps a trailing empty value, so "itemId=" yields ["itemId", ""]
				// and itemId becomes the empty string rather than staying null. When a key
				// repeats, the last occurrence wins.
				String[] parm = parms[i].split(CHAR_EQUAL, -1);
				if (parm[0].equals(PARAM_PROJECT_ID)) {
					projectId = parm[1];
				} else if (parm[0].equals(PARAM_ITEM_ID)) {
					itemId = parm[1];
				} else if (parm[0].equals(PARAM_ITEM_NR)) {
					itemNr = parm[1];
				} else if (parm[0].equals(PARAM_DC_TITLE)) {
					dcTitle = parm[1];
				} else if (parm[0].equals(PARAM_DC_DESCRIPTION)) {
					dcDescription = parm[1];
				} else if (parm[0].equals(PARAM_SKIP_INFO_DIALOG)) {
					skipInfoDialog = true;				
				} 
				
			}
		}		

		// Stores the preference on the authenticated user's details before the JNLP is built; any
		// repository failure returns 400 and no launch file is sent.
		if (skipInfoDialog) {
			try {
				IContributorHandle contributorHandle = getAuthenticatedContributor();
				IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
				IContributor contributor = (IContributor) service.fetchItem(contributorHandle, null);

				IContributorDetails details;
				if (contributor.getDetails() != null) {
					details = (IContributorDetails) service.fetchItem(contributor.getDetails(), null);
				} else {
					// A user with no details item yet gets a fresh one, so the extension can still
					// be set and saved through the contributor service.
					details = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();
				}
				details = (IContributorDetails) details.getWorkingCopy();
			
				details.setBooleanExtension("com.ibm.team.workitem.service.internal.rest.IScreenCaptureRestService.SkipScreenCaptureInfoDialog", true); //$NON-NLS-1$

				IContributorService contributorService = (IContributorService) getService(IContributorService.class);
				contributorService.setContributorDetails(contributor, details);
			} catch (TeamRepositoryException e) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
				return;
			}
		}
		
		// Any of the item, project, title and description values may be null here. The cookie
		// string is never null, even when empty, so jnlp.prop4 is always written.
		byte[] jnlpBytes = getJnlp(getRequestRepositoryURL(), itemId, itemNr, projectId, dcTitle, dcDescription, cookies.toString(), authHeader);
			
		response.setCharacterEncoding(UTF_8);
		response.setContentType(JNLP_MIME_TYPE);
		response.setContentLength(jnlpBytes.length);
		response.addHeader(CONTENT_LENGTH, String.valueOf(jnlpBytes.length));
		response.addHeader("Content-Disposition", "inline; filename=rtc_screencapture.jnlp");		
		// the launch file carries the user's session cookies and Authorization header for the capture client
		ServerHttpUtil.noCache(response);
		
		ByteArrayInputStream inS = new ByteArrayInputStream(jnlpBytes);
		ServletOutputStream outS = response.getOutputStream();

		try {
			// The buffer is as large as the whole payload, so a single read moves it all. The
			// payload always contains at least the XML header, so a zero-length read never occurs.
			byte[] buffer = new byte[jnlpBytes.length];
			int nbytes;
			while ((nbytes = inS.read(buffer)) != -1) {
				outS.write(buffer, 0, nbytes);
			}
		} finally {
			// Closing in finally commits the response even if a write fails partway.
			outS.close();
		}
		
		response.setStatus(200);	
	}
	
	/**
	 * Assembles the descriptor as text: codebase, information block, permissions, a common
	 * resources block with the jars and properties, per-platform SWT jars, and the main class.
	 */
	private byte[] getJnlp(String repoUrl, String itemId, String itemNr, String projectId, String dcTitle, String dcDescription, String cookies, String authHeader) {
		
		// Normalising the trailing slash keeps the codebase well formed; "x/ccm" and "x/ccm/" both
		// become "x/ccm/service/".
		if(!repoUrl.endsWith("/")) { //$NON-NLS-1$
			repoUrl = repoUrl + "/"; //$NON-NLS-1$
		}
		
		StringBuilder jnlp = new StringBuilder();
		jnlp.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"); //$NON-NLS-1$
		
		jnlp.append("<jnlp "); //$NON-NLS-1$
		jnlp.append("spec=\"1.0+\" ");	 //$NON-NLS-1$	
		jnlp.append("codebase=\"").append(repoUrl).append("service/\" "); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append(">\n"); //$NON-NLS-1$
		
		jnlp.append("\t").append("<information>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("\t\t").append("<title>").append(Messages.getClientString("ScreenCaptureRestService.WI_SCREEN_CAPTURE_TOOL")).append("</title>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		jnlp.append("\t\t").append("<vendor>IBM Corp.</vendor>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("\t\t").append("<description>").append(Messages.getClientString("ScreenCaptureRestService.WI_SCREEN_CAPTURE_DESCRIPTION")).append("</description>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		jnlp.append("\t\t").append("<icon kind=\"splash\" href=\"").append(CAPTURE_DOWNLOAD_SERVICE).append("/splash.png\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		jnlp.append("\t").append("</information>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		jnlp.append("\t").append("<security><all-permissions /></security>\n"); //$NON-NLS-1$ //$NON-NLS-2$
	
		jnlp.append("\t").append("<resources>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		jnlp.append("\t\t").append("<jar href=\"").append(CAPTURE_DOWNLOAD_SERVICE).append("/capture.jar\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		// Base64 output uses only letters, digits, +, / and =, so no value can inject quotes or
		// angle brackets into the attribute. The property numbers do not follow field order: prop8
		// is the item number, and prop6 and prop7 are the title and description.
		jnlp.append("\t\t").append("<property name=\"jnlp.prop1\" value=\"").append(encodeBase64(repoUrl)).append("\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		// Each optional property is written only when its query parameter was present. The encoded
		// text is the raw, still percent-encoded query value.
		if (itemId != null) {
			jnlp.append("\t\t").append("<property name=\"jnlp.prop2\" value=\"").append(encodeBase64(itemId)).append("\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		if (itemNr != null) {
			jnlp.append("\t\t").append("<property name=\"jnlp.prop8\" value=\"").append(encodeBase64(itemNr)).append("\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		if (projectId != null) {
			jnlp.append("\t\t").append("<property name=\"jnlp.prop3\" value=\"").append(encodeBase64(projectId)).append("\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		if (dcTitle != null) {
			jnlp.append("\t\t").append("<property name=\"jnlp.prop6\" value=\"").append(encodeBase64(dcTitle)).append("\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		if (dcDescription != null) {
			jnlp.append("\t\t").append("<property name=\"jnlp.prop7\" value=\"").append(encodeBase64(dcDescription)).append("\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		if (cookies != null) {
			jnlp.append("\t\t").append("<property name=\"jnlp.prop4\" value=\"").append(encodeBase64(cookies)).append("\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		if (authHeader != null) {
			jnlp.append("\t\t").append("<property name=\"jnlp.prop5\" value=\"").append(encodeBase64(authHeader)).append("\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		// When the server JVM has this property set, it is copied verbatim (not Base64) so the
		// client uses the same transport protocol setting.
		final String clientProtocol = System.getProperty("com.ibm.team.repository.transport.client.protocol"); //$NON-NLS-1$
		if (clientProtocol != null) {
			jnlp.append("\t\t").append("<property name=\"com.ibm.team.repository.transport.client.protocol\"" + " value=\"").append(clientProtocol).append("\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		jnlp.append("\t").append("</resources>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// windows
		jnlp.append("\t").append("<resources os=\"Windows\" arch=\"x86\">"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("\t").append("<j2se version=\"1.6+\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("<jar href=\"").append(CAPTURE_DOWNLOAD_SERVICE).append("/swt-372-win32.jar\" />"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		jnlp.append("</resources>\n"); //$NON-NLS-1$
		
		jnlp.append("\t").append("<resources os=\"Windows\" arch=\"amd64\">"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("\t").append("<j2se version=\"1.6+\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("<jar href=\"").append(CAPTURE_DOWNLOAD_SERVICE).append("/swt-372-win64.jar\" />"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		jnlp.append("</resources>\n"); //$NON-NLS-1$
		
		jnlp.append("\t").append("<resources os=\"Windows\" arch=\"x86_64\">"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("\t").append("<j2se version=\"1.6+\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("<jar href=\"").append(CAPTURE_DOWNLOAD_SERVICE).append("/swt-372-win64.jar\" />"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		jnlp.append("</resources>\n"); //$NON-NLS-1$
		
		// linux
		jnlp.append("\t").append("<resources os=\"Linux\" arch=\"i386\">"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("\t").append("<j2se version=\"1.6+\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("<jar href=\"").append(CAPTURE_DOWNLOAD_SERVICE).append("/swt-372-gtk32.jar\" />"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		jnlp.append("</resources>\n"); //$NON-NLS-1$
		
		jnlp.append("\t").append("<resources os=\"Linux\" arch=\"x86\">"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("\t").append("<j2se version=\"1.6+\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("<jar href=\"").append(CAPTURE_DOWNLOAD_SERVICE).append("/swt-372-gtk32.jar\" />"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		jnlp.append("</resources>\n"); //$NON-NLS-1$
		
		jnlp.append("\t").append("<resources os=\"Linux\" arch=\"amd64\">"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("\t").append("<j2se version=\"1.6+\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("<jar href=\"").append(CAPTURE_DOWNLOAD_SERVICE).append("/swt-372-gtk64.jar\" />"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		jnlp.append("</resources>\n"); //$NON-NLS-1$
		
		jnlp.append("\t").append("<resources os=\"Linux\" arch=\"x86_64\">"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("\t").append("<j2se version=\"1.6+\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("<jar href=\"").append(CAPTURE_DOWNLOAD_SERVICE).append("/swt-372-gtk64.jar\" />"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		jnlp.append("</resources>\n"); //$NON-NLS-1$
	
		// mac
		jnlp.append("\t").append("<resources os=\"Mac OS X\" arch=\"x86_64\">"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("\t").append("<j2se version=\"1.6+\" java-vm-args=\"-d64 -XstartOnFirstThread\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("<jar href=\"").append(CAPTURE_DOWNLOAD_SERVICE).append("/swt-372-cocoa64.jar\" />"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		jnlp.append("</resources>\n"); //$NON-NLS-1$
		
		jnlp.append("\t").append("<resources os=\"Mac OS X\" arch=\"i386\">"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("\t").append("<j2se version=\"1.6+\" java-vm-args=\"-d32 -XstartOnFirstThread\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("<jar href=\"").append(CAPTURE_DOWNLOAD_SERVICE).append("/swt-372-cocoa32.jar\" />"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		jnlp.append("</resources>\n"); //$NON-NLS-1$
		
		jnlp.append("\t").append("<application-desc main-class=\"com.ibm.team.workitem.capture.internal.ScreenCapture\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
		jnlp.append("</jnlp>");	 //$NON-NLS-1$
		
		// Encoding as UTF-8 matches the XML declaration and the response character encoding set in
		// perform_GET.
		byte[] jnlpBytes = jnlp.toString().getBytes(Charset.forName(UTF_8));
		return jnlpBytes;
	}

	/**
	 * value.getBytes() uses the server's default charset, so non-ASCII titles or descriptions are
	 * encoded according to that platform default. The Base64 result itself is pure ASCII.
	 */
	private String encodeBase64(String value) {
		byte[] bytes = Base64.encode(value.getBytes());
		return new String(bytes);
	}
	
	/**
	 * Uploads one image and attaches it to a work item. The query must name a project and either
	 * itemId or itemLocation, and headers must give an accepted Content-Type and a Content-Length.
	 */
	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String itemId = null;
		String itemLocation = null;
		String projectId = null;
		
		String[] parms = request.getQueryString().split(CHAR_AMP);
		for (int i = 0; i < parms.length; i++) {
			String[] parm = parms[i].split(CHAR_EQUAL, -1);
			if (parm[0].equals(PARAM_PROJECT_ID)) {
				projectId = parm[1];
			} else if (parm[0].equals(PARAM_ITEM_ID)) {
				itemId = parm[1];
			} else if (parm[0].equals(PARAM_ITEM_LOCATION)) {
				itemLocation = parm[1];
			} 
		}

		IProjectAreaHandle projectAreaHandle = getProjectArea(projectId);
		
		IWorkItemHandle workItem;
		// itemId takes precedence. If it is present but empty, getWorkItem returns null, the
		// location is never consulted, and the request fails with the missing-work-item error.
		if (itemId != null) {
			workItem = getWorkItem(itemId);
		} else {
			try {
				workItem = getWorkItemFromLocation(itemLocation);
			} catch (Exception e) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
				return;
			}
		}

		String contentType = request.getHeader(CONTENT_TYPE);
		String contentLength = request.getHeader(CONTENT_LENGTH);
		
		// Checks run in a fixed order: content type, project, work item, then length. A request
		// failing several checks reports only the first.
		if (!isValidContentType(contentType)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, Messages.getClientString("ScreenCaptureRestService.ERROR_MISSING_CONTENTTYPE")); //$NON-NLS-1$
			return;
		}
		if (projectAreaHandle == null)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, Messages.getClientString("ScreenCaptureRestService.ERROR_MISSING_PROJECT")); //$NON-NLS-1$
			return;
		}
		if (workItem == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, Messages.getClientString("ScreenCaptureRestService.ERROR_MISSING_WORKITEM")); //$NON-NLS-1$
			return;
		}
		if (contentLength == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, Messages.getClientString("ScreenCaptureRestService.ERROR_MISSING_CONTENT_LENGTH")); //$NON-NLS-1$
			return;
		}
		
		IWorkItemServer wiServer = (IWorkItemServer) getService(IWorkItemServer.class);
		
		try {
			// A negative limit disables the size check. For example, with a limit of 1048576 a
			// Content-Length of 2000000 is rejected. A non-numeric header, or a length too large
			// for an int, fails parseInt and is reported as a missing length.
			long maxAttachmentSize = wiServer.fetchMaxAttachmentSize(null);
			if (maxAttachmentSize >= 0) {
				try {
				if (Integer.parseInt(contentLength) > maxAttachmentSize) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, Messages.getClientString("ScreenCaptureRestService.ERROR_EXCEEDING_MAX_CONTENT_LENGTH")); //$NON-NLS-1$
					return;
					}
				} catch (NumberFormatException e) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, Messages.getClientString("ScreenCaptureRestService.ERROR_MISSING_CONTENT_LENGTH"));  //$NON-NLS-1$	
					return;
				}
			}
		} catch (TeamRepositoryException e1) {
		}
		
		IContentService contentService = (IContentService) getService(IContentService.class);
		try {
			BufferedInputStream inS = new BufferedInputStream(request.getInputStream());
			// The body is stored with the declared length and the given content type before the
			// work item is touched.
			IContent content = contentService.storeContent(contentType, UTF_8, inS, Integer.valueOf(contentLength));
			
			// Loads a working copy with category and target, which findTeamArea reads to choose
			// where the attachment is saved.
			IWorkItem wi = resolveWorkItem(workItem, wiServer);
			
			ITeamAreaHandle teamAreaHandle = findTeamArea(wiServer, wi);
			String fileName = getFileName(contentType);
			// The attachment uses the generated file name as both name and description and belongs
			// to the requested project area.
			IAttachment attachment = new AttachmentBuilder(wiServer.getInternal()).content(content).name(fileName).description(fileName).projectArea(projectAreaHandle).save(teamAreaHandle, null);
			
			// References are resolved from the same working copy. The new attachment link is added
			// to them so that saveWorkItem2 persists the item and the link together.
			IWorkItemReferences references = wiServer.resolveWorkItemReferences(wi, null);
			IItemReference attachmentRef = WorkItemLinkTypes.createAttachmentReference(attachment);
			references.add(WorkItemEndPoints.ATTACHMENT, attachmentRef);	
			
			wiServer.saveWorkItem2(wi, references, null);
			
			response.setStatus(HttpServletResponse.SC_OK);
			
		} catch (TeamRepositoryException e) {
			// Repository failures while storing, saving or linking are all reported as 400 with
			// the exception message.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
	}
	
	/**
	 * Derives the team area from the work item's category and target iteration. A repository
	 * failure becomes an unchecked IllegalArgumentException, which perform_POST does not catch.
	 */
	private ITeamAreaHandle findTeamArea(IWorkItemServer wiServer, IWorkItem wi) {
		IIterationHandle target =  wi.getTarget();
		ICategoryHandle category = wi.getCategory();
	
		try {
			ITeamAreaHandle teamAreaHandle = wiServer.getInternal().findTeamArea(category, target, null);
			return teamAreaHandle;
		} catch (TeamRepositoryException e) {
			throw new IllegalArgumentException(Messages.getClientString("ScreenCaptureRestService.COULD_NOT_GET_TEAM_AREA_ERROR")); //$NON-NLS-1$
		}
	}
	
	private IWorkItem resolveWorkItem(IWorkItemHandle workItem, IWorkItemServer wiServer) throws TeamRepositoryException {
		// Extends the small profile with exactly the two properties findTeamArea needs. A working
		// copy is returned so the item can be modified and saved.
		ItemProfile<IWorkItem> profile = IWorkItem.SMALL_PROFILE.createExtension(
				new String[] {
						IWorkItem.CATEGORY_PROPERTY,
						IWorkItem.TARGET_PROPERTY
						});
		
		IWorkItem wi = (IWorkItem) ((IWorkItem)wiServer.getAuditableCommon().resolveAuditable(workItem, profile, null)).getWorkingCopy(); 
		return wi;
	}

	
	/**
	 * Matching is exact and case-sensitive: null, "IMAGE/PNG" or "image/png; charset=x" are all
	 * rejected.
	 */
	private boolean isValidContentType(String contentType) {
		if (IMAGE_PNG.equals(contentType) || IMAGE_JPEG.equals(contentType) || IMAGE_BMP.equals(contentType)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Names the file by the current Unix time in seconds. With now = 1234, image/jpeg gives
	 * capture_1234.jpg. Since only png, jpeg and bmp pass validation, the final branch covers
	 * image/png. Two uploads in the same second receive the same name.
	 */
	private String getFileName(String contentType) {
		long now = (System.currentTimeMillis() / 1000); // seconds
		
		if (contentType.contains("jpg") || contentType.contains("jpeg")) { //$NON-NLS-1$ //$NON-NLS-2$
			return "capture_" + now + ".jpg"; //$NON-NLS-1$ //$NON-NLS-2$
		} else if (contentType.contains("bmp")) { //$NON-NLS-1$
			return "capture_" + now + ".bmp"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			return "capture_" + now + ".png";  //$NON-NLS-1$//$NON-NLS-2$
		}
	}
	
	/**
	 * Builds a handle straight from the UUID text without fetching, so an id for an item that does
	 * not exist is only detected later, when resolveWorkItem loads it.
	 */
	private IWorkItemHandle getWorkItem(String itemId) {
		if(RestUtils.isParameterSet(itemId)) {
			return (IWorkItemHandle) createItemHandle(IWorkItem.ITEM_TYPE,itemId);
		}
		return null;
	}
	
	/**
	 * The query value is still percent-encoded, so it is decoded once before being parsed as a URI
	 * and resolved through the location service. The result is cast to a work item handle.
	 */
	private IWorkItemHandle getWorkItemFromLocation(String itemLocation) throws TeamRepositoryException, UnsupportedEncodingException {
		if (RestUtils.isParameterSet(itemLocation)) {	
			ILocationService service = (ILocationService) getService(ILocationService.class);
			String encodedLocation = URLDecoder.decode(itemLocation, "UTF-8"); //$NON-NLS-1$
			return (IWorkItemHandle) service.resolveItemHandle(Location.location(URI.create(encodedLocation)));
		}
		return null;
	}
	
	/**
	 * Returns null when RestUtils.isParameterSet rejects the value, which perform_POST reports as
	 * a missing project.
	 */
	private IProjectAreaHandle getProjectArea(String projectAreaItemId) {
		if(RestUtils.isParameterSet(projectAreaItemId)) {
			return (IProjectAreaHandle) createItemHandle(IProjectArea.ITEM_TYPE, projectAreaItemId);
		}
		return null;
	}
	
	/**
	 * Shared by the work item and project lookups: the string is parsed as a UUID and turned into
	 * a handle of the given type without contacting the repository.
	 */
	private IItemHandle createItemHandle(IItemType itemType, String uuidValue) {
		UUID itemId = UUID.valueOf(uuidValue);
		return itemType.createItemHandle(itemId, null);		
	}
	
}
