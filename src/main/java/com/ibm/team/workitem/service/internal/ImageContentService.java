/*
 * Serves image bytes from three sources: Eclipse plug-in resources, OSGi bundle entries and
 * process attachments stored in the repository. The leading segment of the request path
 * ("plugin/", "bundleentry/", "processattachment/" or none) picks the source, and a path with no
 * prefix is looked up as a plug-in path. perform_GET streams plug-in and bundle files straight to
 * the servlet response. get() loads a TeamContent as admin, checks that it decodes as an image,
 * and may render corner overlays and dimming into a new PNG. Two concurrent maps keep state
 * between requests: attachment handles by path, and image-check or rendering results by request
 * key.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.model.IImageContentService;
import com.ibm.team.workitem.common.internal.util.StreamUtils;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.ImageHelper.ImageInfo;
import com.ibm.team.workitem.service.internal.ImageHelper.OverlayInfo;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Both entry points route on the same path prefixes. State kept between calls lives only in the
 * two concurrent maps below.
 */
public class ImageContentService extends com.ibm.team.repository.service.TeamRawService implements IImageContentService {
	
	private static final String IMAGE_MIME_PREFIX = "image/"; //$NON-NLS-1$
	/**
	 * handleMaxAge passes this to HttpUtils.createMaxAgeHeader for every GET response that sends a
	 * body.
	 */
	private static final int MAX_AGE_DEFAULT = 43200; //12 hours

	/**
	 * These prefixes are matched with startsWith and then cut off by stripPrefix before lookup, so
	 * "plugin/a.b/icons/x.gif" becomes "a.b/icons/x.gif".
	 */
	private static final String PLUGIN_RESOURCE_PREFIX = "plugin/"; //$NON-NLS-1$
	private static final String PROCESS_ATTACHMENT_RESOURCE_PREFIX = "processattachment/"; //$NON-NLS-1$
	private static final String BUNDLE_RESOURCE_PREFIX = "bundleentry/"; //$NON-NLS-1$
	
	/**
	 * A full profile is needed so that getProcessAttachmentContent can read pa.getContent() from
	 * the resolved item.
	 */
	private static final ItemProfile<IProcessAttachment> PROCESS_ATTACHMENT_PROFILE = ItemProfile.createFullProfile(IProcessAttachment.ITEM_TYPE);
		
	/**
	 * The key is the attachment path exactly as passed in, so "/x/y" and "x/y" get separate
	 * entries. An entry is dropped when its handle no longer resolves.
	 */
	private final Map<String, IProcessAttachmentHandle> fPathToProcessAttachmentLocalCache = new ConcurrentHashMap<String, IProcessAttachmentHandle>();
	/**
	 * The key comes from getKey, which adds the overlay and dim parameters to the path. An entry
	 * is recomputed when freshly loaded content has a different content id.
	 */
	private final Map<String, ImageInfo> fImageInfoLocalCache = new ConcurrentHashMap<String,ImageInfo>();
	
	/**
	 * Only plug-in and bundle sources can be reached here. A path with any other prefix, including
	 * "processattachment/", goes whole to getPlatformResource and is looked up as a plug-in path.
	 */
	public void perform_GET(String method,
			HttpServletRequest httpReq,
			final HttpServletResponse response) throws IOException {
		if(method.startsWith(PLUGIN_RESOURCE_PREFIX)) { 
			String platformPath = stripPrefix(method, PLUGIN_RESOURCE_PREFIX);
			getPlatformResource(platformPath, httpReq, response);
			return;
		}
		
		if(method.startsWith(BUNDLE_RESOURCE_PREFIX)) { 
			String bundlePath = stripPrefix(method, BUNDLE_RESOURCE_PREFIX);
			getBundleResource(bundlePath, httpReq, response);
			return;
		}

		getPlatformResource(method, httpReq, response);
	}
	
	private String stripPrefix(String path, String prefix) {
		return path.substring(prefix.length());
	}

	private void getPlatformResource(String method, HttpServletRequest httpReq, HttpServletResponse response) throws IOException {
		URL localURL = getLocalPlatformURL(method);
		getURLResource(localURL, method, httpReq, response);
	}

	private void getBundleResource(String method, HttpServletRequest httpReq, HttpServletResponse response) throws IOException {
		URL localURL = getLocalBundleURL(method);
		getURLResource(localURL, method, httpReq, response);
	}

	/**
	 * A null URL gives 404, and a missing or non-image content type gives 403. When
	 * handleLastModified returns true it has already answered, so nothing more is written. All
	 * headers are set before the output stream is obtained and the status is set.
	 */
	private void getURLResource(URL localURL, String path, HttpServletRequest httpReq, HttpServletResponse response) throws IOException {
		if(localURL == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, NLS.bind(Messages.getServerString("ImageContentService.WRONG_FORMAT"), path)); //$NON-NLS-1$
			return;
		}
		
		// This connection is used only for metadata. The body is read through a separate
		// openStream below.
		URLConnection urlConnection = localURL.openConnection();
		
		String contentType = urlConnection.getContentType();
		if(contentType == null || !contentType.startsWith(IMAGE_MIME_PREFIX)) {
			// only image content is served
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
			
		if(HttpUtils.handleLastModified(urlConnection.getLastModified(), httpReq, response)) {
			return;
		}
		
		handleMaxAge(response);
		
		response.setContentType(contentType);
		
		// URLConnection reports -1 when the length is unknown. In that case the Content-Length
		// header is left off.
		int contentLength = urlConnection.getContentLength();
		if(contentLength > -1) {
			response.setContentLength(contentLength);
		}
		
		InputStream in = localURL.openStream();
		OutputStream out = response.getOutputStream();
		
		response.setStatus(HttpServletResponse.SC_OK);
		
		// Both streams are closed even when the copy throws.
		try {
			StreamUtils.copyStream(in, out);
		} finally{
			StreamUtils.silentClose(in);
			StreamUtils.silentClose(out);
		}
	}

	/**
	 * If the cached handle no longer resolves, its cache entry is removed and the lookup runs
	 * again. That second pass queries the repository afresh, and if it finds nothing, the
	 * ItemNotFoundException below is thrown.
	 */
	private IProcessAttachment findProcessAttachment(String processAttachmentPath) throws TeamRepositoryException {
		IAuditableServer serverService = (IAuditableServer) getService(IAuditableServer.class);
		
		IProcessAttachmentHandle processAttachmentHandle = findProcessAttachmentHandle(serverService, processAttachmentPath);
		
		if (processAttachmentHandle == null) { //Couldn't find PA for path
			// throw this kind of exception so the clients know how to deal
			// with this situation
			throw new ItemNotFoundException(NLS.bind(Messages.getServerString("ImageContentService.COULDNT_FIND_PROCESSATTACHMENT_FOR_PATH"), processAttachmentPath)); //$NON-NLS-1$
		}
		
		try {
			return (IProcessAttachment) serverService.resolveAuditable(processAttachmentHandle,
					PROCESS_ATTACHMENT_PROFILE, null);
			
		} catch (ItemNotFoundException e) {
			//remove entry from cache
			fPathToProcessAttachmentLocalCache.remove(processAttachmentPath);
			
			// make another attempt
			return findProcessAttachment(processAttachmentPath);
		}
	}

	/**
	 * On a cache miss the path is split into a leading UUID and the rest. For example,
	 * "/<uuid>/icons/a.png" is first tried as "/icons/a.png" and then as "icons/a.png". A hit is
	 * cached under the original string, including its leading slash. A null result is not cached,
	 * so the next call queries again.
	 */
	private IProcessAttachmentHandle findProcessAttachmentHandle(
			IAuditableServer serverService, String processAttachmentPath) throws TeamRepositoryException {
		IProcessAttachmentHandle processAttachmentHandle = fPathToProcessAttachmentLocalCache.get(processAttachmentPath);
		
		if (processAttachmentHandle == null) {
			//Try to resolve process area uuid
			String origProcessAttachmentPath = processAttachmentPath;
			if(processAttachmentPath.startsWith("/")) { //$NON-NLS-1$
				processAttachmentPath = processAttachmentPath.substring(1);
			}
			
			// Limit 2 keeps every later slash inside segments[1]. The path must contain a slash
			// after the UUID segment, because segments[1] is read unconditionally.
			String[] segments = processAttachmentPath.split("/",2); //$NON-NLS-1$
			UUID itemUuid = UUID.valueOf(segments[0]);
			processAttachmentPath = segments[1];
			processAttachmentHandle = findProcessAttachmentHandleByPath(serverService, itemUuid, "/" + processAttachmentPath); //$NON-NLS-1$
			if (processAttachmentHandle == null) { //Try to resolve old format
				processAttachmentHandle = findProcessAttachmentHandleByPath(serverService, itemUuid, processAttachmentPath);
			}	
			
			//Store result in local cache if non-null
			if (processAttachmentHandle != null) {
				fPathToProcessAttachmentLocalCache.put(origProcessAttachmentPath, processAttachmentHandle);
			}
		}
		return processAttachmentHandle;
	}

	/**
	 * The UUID is first resolved as a process definition; if that item is not found, it is
	 * resolved as a project area. An empty property set fetches just enough to learn the item
	 * type. Definitions are searched by path with a query, and process areas through their
	 * process. The method returns null when the service is null or nothing matches. If the project
	 * area is also missing, ItemNotFoundException propagates.
	 */
	private IProcessAttachmentHandle findProcessAttachmentHandleByPath(
			IAuditableServer serverService, UUID itemUuid, String processAttachmentPath)
			throws TeamRepositoryException {
		if (serverService != null) {
			IAuditable auditable;
			try {
				IAuditableHandle definitionHandle = (IAuditableHandle)IProcessDefinition.ITEM_TYPE.createItemHandle(itemUuid, null);
				auditable = serverService.resolveAuditable(definitionHandle,
						ItemProfile.createProfile(IProcessDefinition.ITEM_TYPE, Collections.<String>emptySet()), null);
			} catch (ItemNotFoundException e) {
				IProjectAreaHandle handle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(itemUuid, null);
				auditable = serverService.resolveAuditable(handle,
						ItemProfile.createProfile(IProjectArea.ITEM_TYPE, Collections.<String>emptySet()), null);
			}
			// auditable may be either item type, so the branch is chosen by type rather than by
			// how it was resolved.
			if (IProcessDefinition.ITEM_TYPE.equals(auditable.getItemType())) {
				QueryIterator<IProcessAttachmentHandle> iterator = WorkItemQueries.processAttachmentByPath(serverService, itemUuid, processAttachmentPath);
				// Only the first match is returned, and the iterator is closed in every case.
				try {
					if (iterator.hasNext(null)) {
						return iterator.next(null); //Don't monitor as we are in server land already
					}
				} finally {
					iterator.close();
				}
			} else if (auditable instanceof IProcessAreaHandle) {
				IAuditableCommonProcess process = 
					serverService.getProcess((IProcessAreaHandle)auditable, null);
				if (process != null) {
					return process.getProcessAttachment(processAttachmentPath, null);
				}
			}
		}
		return null;
	}


	private void handleMaxAge(HttpServletResponse response)
	{
		response.setHeader("Cache-Control", HttpUtils.createMaxAgeHeader(MAX_AGE_DEFAULT)); //$NON-NLS-1$
	}

	/**
	 * The attachment resolved as the caller is discarded; the admin block resolves it again
	 * through getTeamContent. The result is null when a plug-in or bundle resource is missing or
	 * is not an image. Process attachments skip the MIME check but still pass through
	 * handleContent.
	 */
	public TeamContent get(final String method) throws TeamRepositoryException {
		if (method.startsWith(PROCESS_ATTACHMENT_RESOURCE_PREFIX)) {
			// resolve as the caller so read access is checked
			findProcessAttachment(stripPrefix(method, PROCESS_ATTACHMENT_RESOURCE_PREFIX));
		}
		TeamContent content = TeamServiceContext.runAsAdmin(new ITransactionRunnable<TeamContent>() {
			public TeamContent run() throws TeamRepositoryException {
				try {
					TeamContent content = getTeamContent(method);
					// A null media type counts as non-image. The stream of the dropped content is
					// closed here because no caller will receive it.
					if (content != null && !method.startsWith(PROCESS_ATTACHMENT_RESOURCE_PREFIX) && (content.getMediaType() == null || !content.getMediaType().startsWith(IMAGE_MIME_PREFIX))) {
						// only image content is served from plug-ins and bundles
						StreamUtils.silentClose(content.getInputStream());
						return null;
					}
					if (content != null) {
						content = handleContent(content, method);
						// Inline disposition is set on everything returned, including unrendered
						// fallback content.
						content.setContentDisposition(HttpUtils.ContentDisposition.INLINE.toString());
					}
					return content;
				} catch (IOException e) {
					throw new TeamRepositoryException(e);
				}
			}
		});
		return content;
	}
	
	/**
	 * The cached ImageInfo is recomputed when it is missing or its content id differs. Content
	 * that does not decode is returned unchanged, and a cached rendering is served from its stored
	 * bytes. With no overlay parameters, the original content is returned. getImageInfo puts a
	 * fresh stream back onto content, so returning content afterwards still delivers all bytes.
	 * Any exception is logged and the original content is returned.
	 */
	private TeamContent handleContent(TeamContent content, String method) {
		try {
			HttpServletRequest httpRequest = TeamServiceContext.getCurrent().getHttpServletRequest();
			String key = getKey(httpRequest, method);		
			ImageInfo imageInfo = fImageInfoLocalCache.get(key);
			
			if (imageInfo == null || !imageInfo.matchesContentId(content.getContentId())) {
				imageInfo = ImageHelper.getImageInfo(content);
				fImageInfoLocalCache.put(key, imageInfo);
			}
			if (!imageInfo.isValid()) {
				return content;
			}
			
			if (imageInfo.hasImage()) {
				// already an image
				return createContent(imageInfo);
			}
			
			OverlayInfo info = getOverlayInfo(httpRequest);
			// A new OverlayInfo equals NO_OVERLAY only when all four corners are null and dim is
			// false. A request with just "dim=true" is therefore still rendered.
			if (OverlayInfo.NO_OVERLAY.equals(info)) {
				// no overlays
				return content;
			}
			
			ImageInfo overlayInfo = ImageHelper.createOverlay(content, info);
			// The rendered entry replaces the plain check result under the same key, so later
			// identical requests take the hasImage branch.
			fImageInfoLocalCache.put(key, overlayInfo);
			return createContent(overlayInfo);
		} catch (Exception e) {
			// log and fall back to the original content
			WorkItemServicePlugin.getDefault().log(NLS.bind(Messages.getServerString("ImageContentService.ERROR_CREATING_OVERLAY"), method), e); //$NON-NLS-1$
		}
		return content;
	}

	/**
	 * hasImage() is a precondition; Assert throws otherwise. Each call wraps the cached bytes in a
	 * new stream, so one cache entry can be served many times.
	 */
	private TeamContent createContent(ImageInfo info) {
		Assert.isLegal(info.hasImage());
		return new TeamContent()
			.setInputStream(info.getImageInputStream())
			.setContentType(info.getContentType())
			.setSize(info.getSize())
			.setLastModified(info.getLastModified())
			.setLineDelimiter(LineDelimiter.LINE_DELIMITER_NONE);
	}

	/**
	 * Corner values are appended in a fixed order (top-left, top-right, bottom-left,
	 * bottom-right), each as "&name=value", and dim is always appended. With no parameters,
	 * "plugin/a/b.gif" gives "plugin/a/b.gif&dim=false". Boolean.valueOf turns both a missing dim
	 * and "dim=yes" into "false", so they share a key.
	 */
	private String getKey(HttpServletRequest httpRequest, String method) {
		StringBuilder buf = new StringBuilder();
		buf.append(method);
		String v = httpRequest.getParameter(OverlayPosition.TOP_LEFT.getUrlParameterName());
		if (v != null) {
			appendKeyValue(buf, OverlayPosition.TOP_LEFT.getUrlParameterName(), v);
		}
		v = httpRequest.getParameter(OverlayPosition.TOP_RIGHT.getUrlParameterName());
		if (v != null) {
			appendKeyValue(buf, OverlayPosition.TOP_RIGHT.getUrlParameterName(), v);
		}
		v = httpRequest.getParameter(OverlayPosition.BOTTOM_LEFT.getUrlParameterName());
		if (v != null) {
			appendKeyValue(buf, OverlayPosition.BOTTOM_LEFT.getUrlParameterName(), v);
		}
		v = httpRequest.getParameter(OverlayPosition.BOTTOM_RIGHT.getUrlParameterName());
		if (v != null) {
			appendKeyValue(buf, OverlayPosition.BOTTOM_RIGHT.getUrlParameterName(), v);
		}
		v = httpRequest.getParameter("dim"); //$NON-NLS-1$
		Boolean dim = Boolean.valueOf(v);
		appendKeyValue(buf, "dim", dim.toString()); //$NON-NLS-1$
		return buf.toString();
	}

	private void appendKeyValue(StringBuilder buf, String key, String value) {
		buf.append('&');
		buf.append(key);
		buf.append('=');
		buf.append(value);
	}

	/**
	 * Each corner value is itself a resource path, resolved with getTeamContent under any prefix.
	 * dim is parsed the same way as in getKey, so the cache key and the rendering agree.
	 */
	private OverlayInfo getOverlayInfo(HttpServletRequest httpRequest) throws IOException, TeamRepositoryException {
		OverlayInfo info = new OverlayInfo();
		
		String value = httpRequest.getParameter(OverlayPosition.TOP_LEFT.getUrlParameterName());
		if (value != null) {
			info.topLeft = getTeamContent(value);
		}
		
		value = httpRequest.getParameter(OverlayPosition.TOP_RIGHT.getUrlParameterName());
		if (value != null) {
			info.topRight = getTeamContent(value);
		}
		
		value = httpRequest.getParameter(OverlayPosition.BOTTOM_LEFT.getUrlParameterName());
		if (value != null) {
			info.bottomLeft = getTeamContent(value);
		}
		
		value = httpRequest.getParameter(OverlayPosition.BOTTOM_RIGHT.getUrlParameterName());
		if (value != null) {
			info.bottomRight = getTeamContent(value);
		}
		
		value = httpRequest.getParameter("dim"); //$NON-NLS-1$
		info.dimming = Boolean.valueOf(value);
		return info;
	}

	/**
	 * Prefixes are checked in the order plug-in, process attachment, bundle, with plug-in as the
	 * fallback. Missing plug-in resources give null, while a missing process attachment throws.
	 */
	private TeamContent getTeamContent(String method) throws IOException, TeamRepositoryException {
		if(method.startsWith(PLUGIN_RESOURCE_PREFIX)) { 
			String platformPath = stripPrefix(method, PLUGIN_RESOURCE_PREFIX);
			return getPlatformContent(platformPath);					
		}

		if (method.startsWith(PROCESS_ATTACHMENT_RESOURCE_PREFIX)) {
			String processAttachmentPath = stripPrefix(method, PROCESS_ATTACHMENT_RESOURCE_PREFIX);
			return getProcessAttachmentContent(processAttachmentPath);
		}

		if(method.startsWith(BUNDLE_RESOURCE_PREFIX)) { 
			String bundlePath = stripPrefix(method, BUNDLE_RESOURCE_PREFIX);
			return getBundleContent(bundlePath);		
		}
		
		return getPlatformContent(method);		
	}

	/**
	 * The attachment item holds only a content reference; the bytes are fetched from
	 * IContentService by that reference's UUID.
	 */
	private TeamContent getProcessAttachmentContent(
			String processAttachmentPath) throws TeamRepositoryException, IOException {
		IProcessAttachment pa = findProcessAttachment(processAttachmentPath);
		IContent content = pa.getContent();
		IContentService contentService = (IContentService) getService(IContentService.class);
		return contentService.get(content.getContentId().getUuidValue());
	}
	
	private TeamContent getPlatformContent(String method) throws IOException {
		URL localURL = getLocalPlatformURL(method);
		if (localURL == null) {
			return null;
		}
		return createContent(localURL);
	}
	
	private TeamContent getBundleContent(String method) throws IOException {
		URL localURL = getLocalBundleURL(method);
		if(localURL == null){
			return null;
		}
		return createContent(localURL);
	}
	
	/**
	 * The size is -1 when the length is unknown. An unknown last-modified time is 0, which becomes
	 * the epoch timestamp. The content type may be null, and get() treats that as non-image.
	 */
	private TeamContent createContent(URL url) throws IOException {
		URLConnection urlConnection = url.openConnection();
		
		TeamContent tc = new TeamContent();			
		tc.setSize(urlConnection.getContentLength());
		tc.setInputStream(url.openStream());
		tc.setLastModified(new Timestamp(urlConnection.getLastModified()));
		tc.setContentType(urlConnection.getContentType());
		tc.setLineDelimiter(LineDelimiter.LINE_DELIMITER_NONE);
		return tc;
	}

	/**
	 * Writing is not supported; this always throws.
	 */
	public void put(TeamContent teamContent) throws IOException,
			TeamRepositoryException {
		throw new TeamRepositoryException(new UnsupportedOperationException());
	}	

	/**
	 * The first segment is the plug-in id and the rest is the path inside it. For
	 * "a.b/icons/x.gif" that is id "a.b" and "icons/x.gif". If that resource is not found, the
	 * full "a.b/icons/x.gif" is looked up inside this service's own plug-in. A null or empty path
	 * gives null, which callers turn into 404 or null content.
	 */
	private URL getLocalPlatformURL(String method) throws IOException {
		if (method == null || method.length() == 0) {
			return null;
		}
		
		IPath platformPath = Path.fromOSString(method);
		String pluginID = platformPath.segment(0);
		IPath resourcePath = platformPath.removeFirstSegments(1);
		
		URL url = FileLocator.find(pluginID, resourcePath);
		
		if(url == null){
			//we didn't find the resource, so search in this service plugin for the full path as a fall back. 
			url = FileLocator.find("com.ibm.team.workitem.service", platformPath); //$NON-NLS-1$
		}
		
		return url;
	}
	
	/**
	 * The first segment becomes the URL host and the rest the file part of a "bundleentry" URL.
	 * The entry's existence is not checked here, so a missing entry shows up only when the URL is
	 * opened. Without a handler for that protocol, the URL constructor throws
	 * MalformedURLException.
	 */
	private URL getLocalBundleURL(String method) throws IOException {
		if(method == null || method.length() == 0){
			return null;
		}
		
		IPath platformPath = Path.fromOSString(method);
		String bundleID = platformPath.segment(0);
		IPath resourcePath = platformPath.removeFirstSegments(1);
		
		URL url = new URL("bundleentry", bundleID, resourcePath.toString()); //$NON-NLS-1$
		
		return url;
	}
}
