package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.service.IServerLabelProvider;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.ResourceLocation;
import com.ibm.team.workitem.common.internal.presentations.PresentationDescriptor;
import com.ibm.team.workitem.common.internal.util.ConfigurationManagementUtil;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.IUriConverter;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.preview.Info;
import com.ibm.team.workitem.service.internal.util.Utils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.runtime.Path;

/**
 * A markup part for a presentation of a work item. It holds the configuration that
 * {@link MarkupLayout} hands over in
 * {@link #initialize(String, IWorkItem, PresentationDescriptor, LinkDetector, Map, Info, IWorkItemCommon, IServerLabelProvider, IUriConverter)}
 * and offers the helpers that the parts share: links and image URLs relative to the repository
 * and the output context flags.
 */
public abstract class PresentationMarkupPart extends MarkupPart {

	/**
	 * The icons below are looked up in this bundle, so it must be the one that ships icons/obj16.
	 */
	private static final String PLUGIN_ID = "com.ibm.team.workitem.service"; //$NON-NLS-1$

	private String fKind;
	private IWorkItem fItem;
	private PresentationDescriptor fDescriptor;
	private LinkDetector fLinkDetector;
	private Map<String, String> fHeadDefinitions;
	private Info fContext;
	private IWorkItemCommon fWorkItemCommon;
	private IServerLabelProvider fServerLabelProvider;
	private IUriConverter fUriProvider;

	/** The image URL of the chevron shown in front of "more" links. Set by initialize. */
	protected String fChevronImageUri;
	/** The image URL of the icon shown in front of "open" links. Set by initialize. */
	protected String fOpenImageUri;

	/**
	 * Initialize the presentation part. Must be called before the fill methods.
	 */
	protected void initialize(String kind, IWorkItem item, PresentationDescriptor descriptor, LinkDetector linkDetector, Map<String, String> headDefinitions, Info context,
			IWorkItemCommon workItemCommon, IServerLabelProvider serverLabelProvider, IUriConverter uriProvider) {
		fKind = kind;
		fItem = item;
		fDescriptor = descriptor;
		fLinkDetector = linkDetector;
		fHeadDefinitions = headDefinitions;
		fContext = context;
		fWorkItemCommon = workItemCommon;
		fServerLabelProvider = serverLabelProvider;
		fUriProvider = uriProvider;
		// This needs fWorkItemCommon, which is assigned above: getImageURL goes through
		// getRepositoryURI and getAuditableCommon. Either URL is null when the icon is not found
		// or its URL cannot be converted.
		fChevronImageUri = getImageURL(FileLocator.find(PLUGIN_ID, new Path("icons/obj16/chevron_obj.gif"))); //$NON-NLS-1$
		fOpenImageUri = getImageURL(FileLocator.find(PLUGIN_ID, new Path("icons/obj16/open_obj.gif"))); //$NON-NLS-1$
	}

	public String getKind() {
		return fKind;
	}

	public IWorkItem getItem() {
		return fItem;
	}

	public PresentationDescriptor getDescriptor() {
		return fDescriptor;
	}

	public LinkDetector getLinkDetector() {
		return fLinkDetector;
	}

	public Map<String, String> getHeadDefinitions() {
		return fHeadDefinitions;
	}

	public Info getContext() {
		return fContext;
	}

	public IWorkItemCommon getWorkItemCommon() {
		return fWorkItemCommon;
	}

	/**
	 * Valid only after initialize, since fWorkItemCommon is dereferenced without a check.
	 */
	public IAuditableCommon getAuditableCommon() {
		return fWorkItemCommon.getAuditableCommon();
	}

	public IServerLabelProvider getServerLabelProvider() {
		return fServerLabelProvider;
	}

	public IUriConverter getUriProvider() {
		return fUriProvider;
	}

	/**
	 * @return the label of the presentation description, or null if it has none
	 */
	public String getLabel() {
		return fDescriptor != null ? fDescriptor.getLabel() : null;
	}

	/**
	 * Each context flag reads false when no context was given.
	 */
	protected boolean isPrintContext() {
		return fContext != null && fContext.isPrintContext;
	}

	protected boolean isWebContext() {
		return fContext != null && fContext.isWebContext;
	}

	protected boolean isMobileContext() {
		return fContext != null && fContext.isMobileContext;
	}

	protected boolean isFocusContext() {
		return fContext != null && fContext.isFocusTooltip;
	}

	/**
	 * The URI of the repository that the links and images point to: the one the request came in
	 * on where the server knows it.
	 */
	protected String getRepositoryURI() {
		IAuditableCommon auditableCommon = getAuditableCommon();
		// Other implementations of IAuditableCommon fall back to their own repository URI.
		if (auditableCommon instanceof IAuditableServer) {
			return ((IAuditableServer) auditableCommon).getRequestRepositoryURI();
		}
		return auditableCommon.getRepositoryURI();
	}

	/**
	 * @return the URI of the given item, made by the URI converter
	 */
	protected URI toURI(IItemHandle item) {
		Location location = Location.itemLocation(item, getRepositoryURI());
		// Without a converter, the location's absolute URI is used as it is.
		return fUriProvider != null ? fUriProvider.convert(location) : location.toAbsoluteUri();
	}

	/**
	 * @return the URL of the image as served by the repository, or null for no or a bad URL
	 */
	protected String getImageURL(URL url) {
		if (url == null) {
			return null;
		}
		try {
			// url.toURI fails for URLs that are not valid URIs. Both failures give null, so a
			// missing image leaves callers with null instead of an exception.
			return ResourceLocation.getRemoteResourceURL(url.toURI(), getRepositoryURI()).toString();
		} catch (MalformedURLException e) {
			return null;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * Makes the links that the link detector finds in the text clickable.
	 */
	protected XMLString detectLinks(XMLString text) {
		return XMLString.createFromXMLText(Utils.insertLinks(text, fLinkDetector, fItem, getRepositoryURI()));
	}

	/**
	 * Adds the configuration that the work item's project area maps to the reference's link type
	 * to the link, where there is one.
	 */
	public URI addConfigurationContext(URI linkUri, IReference reference, IWorkItem workItem, IWorkItemServer workItemServer) {
		// With no link URI, no server or a reference without a link, the URI comes back unchanged.
		// The reference itself must not be null.
		if (linkUri == null || workItemServer == null || reference.getLink() == null) {
			return linkUri;
		}
		try {
			// Only project areas with OSLC link type mappings can add a configuration, so the
			// lookup is skipped for the others.
			if (!workItemServer.hasOSLCLinkTypeMappings(workItem.getProjectArea())) {
				return linkUri;
			}
			String configurationUri = workItemServer.getConfigurationManagementUriByLinkType(workItem.getProjectArea().getItemId().getUuidValue(),
					workItem.getItemId().getUuidValue(), reference.getLink().getLinkTypeId());
			if (configurationUri != null) {
				return URI.create(ConfigurationManagementUtil.appendConfigurationURIParameter(linkUri.toString(), configurationUri));
			}
		} catch (TeamRepositoryException e) {
			// A failed lookup is logged and the link is returned without a configuration, so one
			// reference does not stop the caller.
			WorkItemServicePlugin.getDefault().log(e.getMessage(), e);
		}
		return linkUri;
	}
}
