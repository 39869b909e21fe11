package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.utils.HashComputingInputStream;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.permission.SecurityHelper;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.util.AttachmentBuilder;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IProgressMonitor;

public class AttachmentRestService extends TeamRawService implements IAttachmentRestService {

	private static final String MIME_JSON = "application/json";
	private static final String MIME_HTML = "text/html";

	/**
	 * Limit to size of buffers
	 */
	private final static int BUFFER_LENGTH = 16384;
	
	/**
	 * Standard headers
	 */
	private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
	private static final String CONTENT_LENGTH = "Content-Length";
	private static final String CONTENT_TYPE = "Content-Type";
	
	/**
	 * Boundary lines begin with "--" follow by 1-70 char boundary id. 
	 * Line is terminated by CR/LF. Same boundary id signals new part
	 * or end of all parts: ending boundary is suffixed with "--".
	 */
	private final static String DASH_DASH = "--";
	
	/**
	 * Elements of POST request
	 */
	private static final String PARAM_PROJECT_ID = "projectId";
	private static final String PARAM_CATEGORY = "category";
	private static final String PARAM_TARGET = "target";
	private static final String PARAM_MULTIPLE = "multiple";
	
	/**
	 * Standard line terminator per RFC
	 */
	private final static String EOL = "\r\n";
	private final static String EOLEOL = "\r\n\r\n";
	
	/**
	 * Headers are mostly ASCII except for file name, which is UTF-8 encoded.
	 */
	private final static String ASCII = "ASCII";
	private final static String UTF8 = "UTF-8";
	
	private static final String TEMP_UPLOAD = "temp-upload-";

	private static final String MSG_PREMATURE_EOF = "Premature EOF";
	private static final String HTML_BODY = "<html><body>";
	private static final String FILE_UPLOAD_RESPONSE_PREFIX = "File Upload Response:";
	private static final String HTML_BODY_END = "</body></html>";
	
	/**
	 * Pattern used to capture Content-Type header
	 */
	private final static Pattern CONTENT_TYPE_PATTERN = Pattern.compile("multipart/form-data; boundary=(.*)");

	/**
	 * Pattern to find HTTP headers for any part of a multi-part request: ignore line terminator
	 */
	private final static Pattern PART_HEADERS_FIND_PATTERN = Pattern.compile("([^ :\n\r]+): ([^\n\r]*)");
	
	/**
	 * Pattern to find form data: Content-Disposition: form-data; name="file"; filename="fname.xx"
	 */
	private final static Pattern FORM_DATA_FIND_PATTERN = Pattern.compile("([^ =]+)=\"([^\"]*)\"");

	private static final String LAST_MODIFIED = "Last-Modified";
	
	public void perform_POST(final String root, final HttpServletRequest req,
			final HttpServletResponse response) throws IOException {
		
		String acceptHeader = req.getHeader("Accept");
		
		boolean writeMultiple = Boolean.valueOf(req.getParameter(PARAM_MULTIPLE));

		try {
			IContentService contentService = (IContentService) getService(IContentService.class);
			long maxAttachmentSize = ((IWorkItemServer) getService(IWorkItemServer.class)).fetchMaxAttachmentSize(null);
			IProjectAreaHandle projectAreaHandle = getProjectArea(req.getParameter(PARAM_PROJECT_ID));
			ITeamAreaHandle teamAreaHandle = getTeamArea(req.getParameter(PARAM_CATEGORY), req.getParameter(PARAM_TARGET));

			byte[] buffer = new byte[BUFFER_LENGTH];
			// Every later boundary match needs the leading "--"; the Content-Type parameter omits
			// it.
			final byte[] boundary = getBoundary(req);
			// A missing or non-multipart Content-Type yields a null boundary and fails the whole
			// POST here.
			check(boundary != null);	//TODO: send error message json
			
			/**
			 * Every boundary includes a leading EOL string. By prepending boundary
			 * with EOL the code doesn't have to explicitly check for EOL
			 */
			byte[] fileBoundary = new byte[boundary.length + 2];
			// Example: with boundary "--abc", fileBoundary holds the bytes "\r\n--abc", so the
			// CR/LF before each later boundary never reaches the stored file.
			fileBoundary[0] = '\r';
			fileBoundary[1] = '\n';
			System.arraycopy(boundary, 0, fileBoundary, 2, boundary.length);

			InputStream inputStream = req.getInputStream();
			// The first stream stops at the first boundary without the leading EOL, because the
			// body may start directly with the boundary and have no CR/LF before it.
			LimitedInputStream stream = new LimitedInputStream(inputStream, boundary);
			
			//Read the preamble which we need to ignore: and position to first HTTP headers 
			int bytesRead = readToBuffer(stream, buffer);
			// The preamble must fit in one buffer: a full 16384-byte read with no EOF means it was
			// longer, and the request is rejected.
			check(bytesRead == -1);

			JSONArray filesArray = new JSONArray();
			String filename = null;
			
			/**
			 * Loop for each file upload in this POST:
			 * Break when we reach boundary == "--"
 			*/
			while (true) {
				// After a boundary line, each part's headers run up to the first blank line, so
				// EOLEOL limits this read to the header block.
				stream = new LimitedInputStream(inputStream, (EOLEOL).getBytes());
				bytesRead = readToBuffer(stream, buffer);
				// After the last boundary the bytes are "--" followed by CR/LF and nothing more,
				// so a read of exactly two bytes that holds "--" marks the end of all parts.
				if  (bytesRead == 2 && DASH_DASH.equals(new String(buffer, 0, 2, ASCII))) {
					// This is really DASHDASH/EOL, indicating end of all mime-parts: upload is complete
					JSONObject result = new JSONObject();
					result.put("files", filesArray);
					if (writeMultiple)
						respondToClientMultipleAttachments(response, result, acceptHeader);
					return;
				}

				// Zero bytes means the stream ended or the part has no headers; either way the
				// request is malformed.
				check(bytesRead > 0);

				// Headers are decoded as UTF-8 so that non-ASCII file names survive; the other
				// header text is plain ASCII.
				String headers = new String(buffer, 0, bytesRead, UTF8);

				// Parse the headers of this part
				Map<String, String> partHeaders = parsePartHeaders(headers);
				String contentType;
				String contentDisposition = partHeaders.get("Content-Disposition");
				// Only form-data parts are accepted, and every part must carry a filename, so a
				// plain text field fails the whole upload.
				check(contentDisposition != null && contentDisposition.startsWith("form-data"));
				
				contentType = partHeaders.get(CONTENT_TYPE);
				// A part with no Content-Type is stored with an empty content type rather than
				// null.
				contentType = contentType == null ? "" : contentType;
				Map<String, String> formData = parseFormData(contentDisposition);
				
				filename = formData.get("filename");
				check(filename != null);
				// A colon in the name points to a full client path such as "C:\dir\a.txt", which
				// becomes "a.txt". Names without a colon are kept whole, even if they contain a
				// backslash.
				if (filename.indexOf(':') != -1) {
					//From file dialog, returned path component. Strip off path component of filename up to but not including last '\'
					int separatorIndex = filename.lastIndexOf('\\');
					if (separatorIndex != -1) {
						filename = filename.substring(separatorIndex+1, filename.length());
					}
				}
				
				//Read the file itself, reading until we find the boundary
				stream = new LimitedInputStream(inputStream, fileBoundary);
				
				// The hash is computed while the temp file is written, so it is complete when the
				// file is stored.
				HashComputingInputStream hashStream = new HashComputingInputStream(stream);
				
				//Spool the upload to a temporary file so its length is known before it is stored.
				//This call may throw IOException("File is too big\n")
				File file = saveToDisk(hashStream, contentService, maxAttachmentSize);
				check(file != null);
				
				InputStream fileInputStream = new FileInputStream(file);
				long fileSize = file.length();
				final IContent content;
				try {
					// The checksum is read only after saveToDisk has drained the stream up to the
					// boundary.
					HashCode hashCode = new HashCode(hashStream.getChecksum());
					//Store the content with its known length and precomputed hash
					content = contentService.storeContent3(contentType, UTF8,
							LineDelimiter.LINE_DELIMITER_NONE, fileInputStream,
							fileSize, null, hashCode);
					fileInputStream.close();
				} finally {
					// The temp file is deleted whether or not storing succeeds.
					file.delete();
				}
					
				if (content != null) {
					IAttachment savedAttachment = new AttachmentBuilder((WorkItemCommon) getWorkItemServer())
							.content(content)
							.name(filename)
							.description(filename)
							.projectArea(projectAreaHandle)
							.save(teamAreaHandle, null);
					// In single mode the response is written for the first saved file. The loop
					// goes on, so later parts are still stored but their details reach no client.
					if (!writeMultiple){
						respondToClientSingleAttachment(response, savedAttachment.getItemId().getUuidValue(), fileSize, acceptHeader);
					}
					
					JSONObject fileObj = new JSONObject();
					fileObj.put("id", savedAttachment.getId());
					fileObj.put("uuid", savedAttachment.getItemId().getUuidValue());
					fileObj.put("url",
							Location.itemLocation(savedAttachment, getRequestRepositoryURL()).toAbsoluteUri().toString());
					fileObj.put("name", filename);
					fileObj.put("size", fileSize);
					fileObj.put("type", savedAttachment.getContent().getContentType());
					filesArray.add(fileObj);
				}
			}
		}
		catch (Exception e) {
			String errorMessage = e.getMessage();
			// "Premature EOF" gets no response body; any other failure is reported in the format
			// the client asked for.
			if (errorMessage == null || !MSG_PREMATURE_EOF.equals(errorMessage)) {
				errorMessage = (errorMessage == null) ? Messages.getClientString("AttachmentRestService.UNKNOWN_FAIL") : errorMessage;
				if (writeMultiple){
					JSONObject result = new JSONObject();
					result.put("error", errorMessage);
					respondToClientMultipleAttachments(response, result, acceptHeader);
				} else {
					// The message is escaped here because respondToClientSingleAttachment writes
					// it into HTML as is.
					respondToClientSingleAttachment(response, RestUtils.escapeToHTML(errorMessage), -1, acceptHeader);
				}
			}
		}

	}

	public void perform_GET(final String uri, final HttpServletRequest request,
		final HttpServletResponse response) throws IOException {
		
		String id = uri;
		UUID attachmentItemId = null;

		String itemId = request.getParameter("itemId");
		if (itemId != null && itemId.length() > 0) {
			// A non-empty itemId parameter takes priority over the path.
			id = itemId;
		}

		try {
			// This throws for text that is not a UUID; the null check below covers the case where
			// it returns null.
			attachmentItemId = UUID.valueOf(id);
		} catch (IllegalArgumentException e) {
			handleError(HttpServletResponse.SC_BAD_REQUEST, NLS.bind(
					Messages.getClientString("AttachmentRestService.ERROR_ILLEGAL_VALUE"), 
					HttpUtils.toXmlString(id), new Object[]{"itemId"}), response);
			return;
		}
		
		/*
		 * having no uuid or location in the URI is a valid case - it is like
		 * pinging an rest-based service to let it give you some information
		 * about itself, if you know the format.
		 */
		if (attachmentItemId == null) {
			try {
				URI requestURI = new URI(request.getRequestURL().toString());
				Location requestLocation = Location.location(requestURI);

				if (requestLocation != null) {
					IItemHandle itemHandle;
					if (requestLocation.isAbsolute()
							&& requestLocation.isNamed()) {
						ILocationService locService = (ILocationService) 
								getService(ILocationService.class);
						IItem item = locService.resolveItem(requestLocation, null);
						itemHandle = item.getItemHandle();
					} else {
						itemHandle = requestLocation.getItemHandle();
					}

					// Only attachment locations count; any other item type leads to the usage
					// page.
					if (itemHandle instanceof IAttachmentHandle) {
						attachmentItemId = itemHandle.getItemId();
					}
				}
			} catch (TeamRepositoryException e) {
				// do nothing, location could not be resolved, fall out
			} catch (URISyntaxException e) {
				// do nothing, not a valid URI, fall out
			} catch (IllegalArgumentException e) {
				// do nothing, not a valid Location
			}
		}

		if (attachmentItemId == null) {
			printUsagePage(response);
			return;
		}

		IContentService contentService =  (IContentService) getService(IContentService.class);

		IAttachment attachment = null;
		try {
			IAttachmentHandle attachmentHandle = (IAttachmentHandle)IAttachment.ITEM_TYPE.createItemHandle(attachmentItemId, null);
			attachment = (IAttachment) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(attachmentHandle,
					IRepositoryItemService.COMPLETE);
			
			// Now support HTTP caching on the client:
			long clientsCacheDate = request.getDateHeader(IF_MODIFIED_SINCE);
			// Allow one second of slack when comparing with the client's cached date
			if (attachment.modified().getTime() <= clientsCacheDate + 1000) {								
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			} else {
				// Send the attachment content
				doDownload(contentService, attachment, request, response);
			}
		} catch (TeamRepositoryException e) {
			throw new IOException(e.getLocalizedMessage());
		}

	}
	
	/**
	 * With length -1 the second argument is taken as an error message, otherwise as a UUID; the
	 * reply is "File Upload Response:<uuid>,<size>" inside an HTML body.
	 */
	private void respondToClientSingleAttachment(HttpServletResponse response,
			String messageOrUuid, long length, String acceptHeader) throws IOException {
		response.setContentType(MIME_HTML);
		PrintWriter writer = response.getWriter();
		writer.write(HTML_BODY);
		if (length > -1){
			writer.write(FILE_UPLOAD_RESPONSE_PREFIX);
			writer.write(new StringBuilder(String.valueOf(messageOrUuid)).append(",").append(length).toString());
		} else {
			writer.write(messageOrUuid);
		}
	    writer.write(HTML_BODY_END); 
		writer.flush();		
	}

	private void respondToClientMultipleAttachments(
			HttpServletResponse response, JSONObject result, String acceptHeader)
			throws IOException {
		// JSON is returned only when the Accept header names application/json; otherwise the JSON
		// is HTML-escaped inside a textarea.
		boolean isJSON = acceptHeader != null && acceptHeader.contains(MIME_JSON);
		
		response.setContentType(isJSON ? MIME_JSON : MIME_HTML);
		PrintWriter writer = response.getWriter();
		
		//write an html body if response is not to be JSON
		if (!isJSON) {
			writer.print(HTML_BODY);
			// In HTML response, wrap the message in a textarea tag
			writer.print("<textarea>");		
		}

		// Success response: { "files": [...] }
		// Error response:  { "error": "..." }
		if (isJSON) {
			result.serialize(writer);
		} else {
			StringWriter jsonWriter = new StringWriter();
			result.serialize(jsonWriter);
			writer.print(RestUtils.escapeToHTML(jsonWriter.toString()));
		}
		
		if (!isJSON) {
			writer.print("</textarea>");
			writer.print(HTML_BODY_END);
		}
		writer.flush();		
	}

	/**
	 * The boundary is returned with its "--" prefix already added, as ASCII bytes. The pattern
	 * must match the whole header, so extra parameters or a different spacing give null.
	 */
	private static byte[] getBoundary(HttpServletRequest request) throws IOException {
		String header = request.getHeader(CONTENT_TYPE);
		//Sample header: Content-Type: multipart/form-data; boundary=*****
		Matcher matcher = CONTENT_TYPE_PATTERN.matcher(header);
		if (matcher.matches()) {
			StringBuilder boundaryBuff = new StringBuilder(DASH_DASH);
			boundaryBuff.append(matcher.group(1));
			return boundaryBuff.toString().getBytes(ASCII);
		}
		return null;
	}

	private static Map<String, String> parseTuples (String data, Pattern findPattern) throws IOException {
		// Lookups need the exact key case, e.g. "Content-Disposition"; a repeated name keeps its
		// last value.
		Map<String, String> result = new TreeMap<String, String>();
		Matcher matcher = findPattern.matcher(data);
		while (matcher.find()) {
			result.put(matcher.group(1), matcher.group(2));
		}
		return result;
	}

	private static Map<String, String> parsePartHeaders (String headers) throws IOException {
		return parseTuples(headers, PART_HEADERS_FIND_PATTERN);
	}

	private static Map<String, String> parseFormData(String formData) throws IOException {
		return parseTuples(formData, FORM_DATA_FIND_PATTERN);
	}

	private static void check(boolean condition) throws IOException {
		if (!condition) {
			//TODO: Send back a JSON object with our problems...?
			throw new IOException("Invalid POST request");
		}
	}
	
	/**
	 * Read from inputStream until buffer is full or we reach EOF
	 * @param inputStream
	 * @return number of bytes read, or -1 if EOF
	 * @throws IOException
	 */
	private static int readToBuffer(InputStream inputStream, byte[] buffer) throws IOException {
		//read into buffer: this may require successive reads
		int index = 0;
		int bytesRead = 0;
		// Short reads are repeated, so the buffer is either full or the stream has ended.
		while (index < buffer.length && (bytesRead = inputStream.read(buffer, index, buffer.length - index)) != -1) {
			index += bytesRead;
		}
		
		// -1 is returned only when no bytes came before EOF; a partly filled final buffer returns
		// its length.
		return (index == 0 && bytesRead == -1) ? -1 : index;
	}

	/**
	 * Read from stream, writing file content to a temporary file.
	 * @param inputStream
	 * @return the temporary file
	 * @throws IOException, specifically if the file gets larger than maxAttachmentSize
	 */
	private static File saveToDisk(InputStream inputStream, IContentService contentService, long maxAttachmentSize) throws IOException {
		long fileSize = 0;
		// Spooling to disk keeps large uploads out of memory and gives an exact length for
		// storeContent3.
		File tempDir = new File(contentService.getTemporaryDirectoryPath()); 
		
		//Create the temp file in the content service's temporary directory.
		File file = null;
		try {
			// If the content service directory cannot be used, the system default temp directory
			// is used instead.
			file = File.createTempFile(TEMP_UPLOAD, "", tempDir);
		} catch (IOException ioe) {
			//Fall back to the default temporary directory.
			file = File.createTempFile(TEMP_UPLOAD, "");
		}
		// deleteOnExit is a backstop for files that the caller's finally block never reaches.
		file.deleteOnExit();
		
		FileOutputStream tempFileStream = new FileOutputStream(file);

		byte[] buffer = new byte[BUFFER_LENGTH];
		int bytesRead = 0;

		try {
			while ((bytesRead = readToBuffer(inputStream, buffer)) != -1) {
				fileSize += bytesRead;
				// The size is checked before each write, so at most maxAttachmentSize bytes are
				// written before the exception.
				if (fileSize > maxAttachmentSize) {
					throw new IOException("File is too big\n");
				}
				
				tempFileStream.write(buffer, 0, bytesRead);
			}
		} catch (IOException ioe) {
			tempFileStream.close();
			file.delete();
			throw ioe;
		}

		tempFileStream.flush();
		tempFileStream.close();
		return file;
	}

	private static IProjectAreaHandle getProjectArea(String projectAreaItemId) {
		return RestUtils.getProjectArea(projectAreaItemId);
	}

	private static IItemHandle getItemHandle(IItemType itemType, String uuidValue) {
		return RestUtils.createItemHandle(itemType, uuidValue);
	}

	private ITeamAreaHandle getTeamArea(String categoryItemId, String intervalItemId) throws IllegalArgumentException{

		ICategoryHandle categoryHandle = null;
		// Empty or missing ids mean no category or no iteration, and both are passed as null to
		// findTeamArea.
		if (categoryItemId != null && categoryItemId.length() > 0) {
			categoryHandle = (ICategoryHandle)getItemHandle(ICategory.ITEM_TYPE, categoryItemId);
		}
		
		IIterationHandle intervalHandle = null;
		if (intervalItemId != null && intervalItemId.length() > 0) {
			intervalHandle = (IIterationHandle)getItemHandle(IIteration.ITEM_TYPE, intervalItemId);
		}
		
		try {
			IWorkItemServer iWorkItemServer = (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
			WorkItemCommon workItemService = (WorkItemCommon) iWorkItemServer;
			ITeamAreaHandle teamAreaHandle = workItemService.findTeamArea(categoryHandle, intervalHandle, null);
			return teamAreaHandle;
		} catch (TeamRepositoryException e) {
			// The cause is dropped; callers see only the localized message.
			throw new IllegalArgumentException(Messages
					.getClientString("AttachmentRestService.COULD_NOT_GET_TEAM_AREA_ERROR"));
		}
	}
	
	public static void doDownload(IContentService contentService, IAttachment attachment,
			HttpServletRequest request, HttpServletResponse response)
			throws TeamRepositoryException {
		try {
			IContent content = attachment.getContent();
			// The stored content type goes through SecurityHelper before it is sent to the
			// browser.
			response.setContentType(SecurityHelper.getContentTypeForUntrustedRequest(content.getContentType()));

			String lengthString = new String( Long.toString( content.getRawLength() ).getBytes("iso-8859-1") );
			response.setHeader( CONTENT_LENGTH, lengthString );
			// The int length is set only below 2 GiB, where the cast cannot wrap; the explicit
			// header above carries larger lengths.
			if (content.getRawLength() <= Integer.MAX_VALUE) {
				response.setContentLength( (int)content.getRawLength() ); 
			}
			response.addHeader("Content-Disposition",HttpUtils.createContentDispositionForAttachment(attachment));
			
			long lastModifiedTime = attachment.modified().getTime(); 
			response.setDateHeader(LAST_MODIFIED, lastModifiedTime);
			
			contentService.retrieveContent(content, response.getOutputStream());
		} catch (IOException e) {
			String message = NLS.bind(Messages.getClientString("AttachmentRestService.PATTERN_DOWNLOAD_ERROR"), e.getLocalizedMessage(), new Object[]{});
			throw new TeamRepositoryException(message);
		}
	}
	
	// iso-8859-1 is the HTTP default
	private static final String ISO_8859_1 = "iso-8859-1";
	private static final String TEXT_HTML_CONTENT_TYPE = "text/html";
	private static final String USAGE_MSG = "<html><body>Usage /com.ibm.team.workitem.common.internal.rest.IAttachmentRestService/repo/csid/Attachment/_s</body></html>";
	
	private void printUsagePage(HttpServletResponse response) throws IOException {
		response.setContentType(TEXT_HTML_CONTENT_TYPE);
		String msg = USAGE_MSG;
		// The length is counted in characters, which equals the byte count only because USAGE_MSG
		// is ASCII.
		response.setContentLength(msg.length());
		response.getWriter().write(msg);
	}
	
	private IWorkItemServer getWorkItemServer() {
		return (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
	}

	@SuppressWarnings("unused")
	private IAttachment saveAttachment(IAttachment attachment, ITeamAreaHandle teamArea, IProgressMonitor monitor) throws TeamRepositoryException {
		return ((WorkItemCommon) getWorkItemServer()).saveAttachment(attachment, teamArea, monitor);
	}

	private void handleError(final int responseCode, final String message, HttpServletResponse response) throws IOException {
		response.setStatus(responseCode);
		// Encode the message as UTF-8
		byte[] bytes = message.getBytes(HttpUtil.CharsetEncoding.UTF8.toCharset().name());
		response.getOutputStream().write(bytes, 0, bytes.length);
	}
}
