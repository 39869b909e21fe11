/*
 * Exposes one work item to email templates as lazily built, cached attribute wrappers. The named
 * getters pass an attribute id to getAttributeWrapper, which finds the attribute in the work
 * item's project area, reads its value and picks a wrapper by attribute type: HTML, timestamp,
 * contributor, or a localized label string. URL, state and comments are built by their own getters
 * and kept in a second map, while the team area and the link list live in their own lazily filled
 * fields. Results stay cached for the life of the wrapper, so each lookup reaches the server at
 * most once per successful computation.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.AttributeServerLabelProviderFactory;
import com.ibm.team.workitem.service.internal.IServerLabelProvider;
import com.ibm.team.workitem.service.internal.util.Utils;

import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WorkItemWrapper extends AbstractAttributeWrapper {

	protected final IWorkItem fWorkItem;
	protected final IWorkItemServer fWorkItemServer;
	protected final IRepositoryItemService fRepositoryItemService;
	/**
	 * Keyed by attribute id. Lookups use containsKey, so any value stored here, even null, counts
	 * as cached.
	 */
	private Map<String, IAttributeWrapper>fCachedAttributeWrappers = new HashMap<String, IAttributeWrapper>();
	/**
	 * Holds the URL, state and comments wrappers under the fixed keys below, kept apart so they
	 * never clash with attribute ids in the other map. Lookups test for non-null, so only
	 * successful results are reused.
	 */
	private Map<String, IAttributeWrapper>fCachedCustomAttributeWrappers = new HashMap<String, IAttributeWrapper>();
	/**
	 * Needed because fTeamArea stays null both before the lookup and after one that found no team
	 * area; the flag tells the two apart.
	 */
	private boolean fIsTeamAreaCalculated = false; 
	private IAttributeWrapper fTeamArea;

	private static final String URL_CACHE_KEY = "url";
	private static final String STATE_CACHE_KEY = "state";
	private static final String COMMENTS_CACHE_KEY = "comments";
	/**
	 * Null until the first getLinks() call fills it.
	 */
	private List<LinkWrapper> fLinks;
	
	public WorkItemWrapper(ITemplateEncodingContext encodingContext, IWorkItem workItem, IWorkItemServer workItemServer, IRepositoryItemService repositoryItemService) {
		super(encodingContext);
		fWorkItem= workItem;
		fWorkItemServer = workItemServer;
		fRepositoryItemService = repositoryItemService;
	}
	
	public IAttributeWrapper getIdentifier() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.ID_PROPERTY);
	}
	
	public IAttributeWrapper getTitle() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.SUMMARY_PROPERTY);
	}

	public IAttributeWrapper getType() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.TYPE_PROPERTY);
	}
	
	public IAttributeWrapper getSeverity() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.SEVERITY_PROPERTY);
	}
	
	public IAttributeWrapper getPriority() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.PRIORITY_PROPERTY);
	}
	
	public IAttributeWrapper getFoundIn() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.FOUND_IN_PROPERTY);
	}
	
	public IAttributeWrapper getDescription() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.DESCRIPTION_PROPERTY);
	}
	
	public IAttributeWrapper getCreated() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.CREATION_DATE_PROPERTY);
	}

	public IAttributeWrapper getDue() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.DUE_DATE_PROPERTY);
	}

	public IAttributeWrapper getEstimate() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.DURATION_PROPERTY);
	}
	
	/**
	 * Passes a literal id rather than an IWorkItem constant; if the project area defines no such
	 * attribute, getAttributeWrapper returns null.
	 */
	public IAttributeWrapper getCorrectedEstimate() throws TeamRepositoryException {
		return getAttributeWrapper("correctedEstimate");
	}
	
	public IAttributeWrapper getTags() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.TAGS_PROPERTY);
	}

	public IAttributeWrapper getSubject() throws TeamRepositoryException {
		return getTags();
	}
	
	public IAttributeWrapper getPlannedFor() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.TARGET_PROPERTY);
	}
	
	public IAttributeWrapper getResolution() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.RESOLUTION_PROPERTY);
	}
	
	public IAttributeWrapper getCloseDate() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.RESOLUTION_DATE_PROPERTY);
	}

	public IAttributeWrapper getResolvedBy() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.RESOLVER_PROPERTY);
	}

	/**
	 * Same literal-id lookup as getCorrectedEstimate, with the same null result when the attribute
	 * is absent.
	 */
	public IAttributeWrapper getTimeSpent() throws TeamRepositoryException {
		return getAttributeWrapper("timeSpent");
	}
	
	public IAttributeWrapper getCategoryName() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.CATEGORY_PROPERTY);
	}
	
	public IAttributeWrapper getProjectArea() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.PROJECT_AREA_PROPERTY);
	}
	
	public IAttributeWrapper getOwner() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.OWNER_PROPERTY);
	}
	
	public IAttributeWrapper getContributor() throws TeamRepositoryException {
		return getOwner();
	}

	public IAttributeWrapper getCreator() throws TeamRepositoryException {
		return getAttributeWrapper(IWorkItem.CREATOR_PROPERTY);
	}
	
	/**
	 * Builds the web UI link from the server's public repository URI. A null URL and both caught
	 * exceptions are rethrown as TeamRepositoryException before the cache put, so a failed call
	 * stores nothing and the next call tries again.
	 */
	public IAttributeWrapper getURL() throws TeamRepositoryException {
		
		// check cache
		IAttributeWrapper result;
		if ((result = fCachedCustomAttributeWrappers.get(URL_CACHE_KEY)) != null)
			return result;
		
		try {
			String url = Utils.createWebUIURL(fWorkItem,fWorkItemServer.getAuditableServer().getPublicRepositoryURI());
			
			if (url == null) {
				throw new TeamRepositoryException("WorkItemWrapper.CANNOT_DETERMINE_VALID_SERVER_URI"); //$NON-NLS-1$
			}
			
			result = new HTMLAttributeWrapper(fContext,url);
			
		} catch (URISyntaxException e) {
			throw new TeamRepositoryException(com.ibm.team.workitem.service.internal.save.notify.Messages.getServerString("WorkItemWrapper.INVALID_URI"), e); //$NON-NLS-1$
		} catch (IllegalArgumentException e) {
			throw new TeamRepositoryException("Could not retrieve URL of work item",e); //$NON-NLS-1$
		}
		
		// put to cache and return
		fCachedCustomAttributeWrappers.put(URL_CACHE_KEY, result);
		return result;
	}
	
	public IAttributeWrapper getState() throws TeamRepositoryException {
		
		// check the cache first
		IAttributeWrapper result;
		if ((result = fCachedCustomAttributeWrappers.get(STATE_CACHE_KEY)) != null)
			return result;
		
		try {
			// A null workflow is turned into an exception here; the catch below wraps it again, so
			// callers see "Could not get attribute state" with this as its cause.
			IWorkflowInfo workFlowInfo = fWorkItemServer.findWorkflowInfo(fWorkItem, null);
			if (workFlowInfo == null)
				throw new TeamRepositoryException("Could not load work flow info for work item"); //$NON-NLS-1$
			// Maps the state id from getState2() to its display name through the work item's
			// workflow.
			result = new StringAttributeWrapper(fContext,workFlowInfo.getStateName(fWorkItem.getState2()));
		} catch (TeamRepositoryException e) {
			throw new TeamRepositoryException("Could not get attribute state",e); //$NON-NLS-1$
		}
		
		// put to cache and return
		fCachedCustomAttributeWrappers.put(STATE_CACHE_KEY,result);
		return result;
	}
	
	/**
	 * Triggers the one-time team area lookup as a side effect.
	 */
	public boolean getHasTeamArea() throws TeamRepositoryException {
		if (getTeamArea() != null)
			return true;
		else 
			return false;
	}
	
	public IAttributeWrapper getTeamArea() throws TeamRepositoryException {

		if (!fIsTeamAreaCalculated) {
			// Set before the lookup, so the server is asked at most once per wrapper even when no
			// team area is found.
			fIsTeamAreaCalculated = true;
			IProcessAreaHandle processAreaHandle = fWorkItemServer.findProcessArea(fWorkItem,null);
			// A handle that is not a team area, such as a project area, leaves fTeamArea null and
			// makes getHasTeamArea() return false.
			if (processAreaHandle instanceof ITeamAreaHandle) {
				// Fetched with the team area default profile, which supplies the name wrapped
				// below.
				ITeamArea teamArea = (ITeamArea) fRepositoryItemService.fetchItem(processAreaHandle, ItemProfile.TEAM_AREA_DEFAULT.getPropertiesArray());
				fTeamArea = new StringAttributeWrapper(fContext,teamArea.getName());
			}
		}
	
		return fTeamArea;		
	}
	
	
	public List<LinkWrapper> getLinks() throws TeamRepositoryException {
		
		if (fLinks == null) {
			
			fLinks = new LinkedList<LinkWrapper>();
			
			IWorkItemReferences allReferences = fWorkItemServer.resolveWorkItemReferences(fWorkItem, null);
		
			// Flattens the references of every endpoint type into one list, in the order the types
			// and references are returned.
			for (IEndPointDescriptor endPoint : allReferences.getTypes()) {
				List<IReference> referencesForEndPoint = allReferences.getReferences(endPoint);
				for (IReference ref : referencesForEndPoint) {
					fLinks.add(new LinkWrapper(fContext,ref,fWorkItemServer,fRepositoryItemService));
				}
			}
		}
		
		return fLinks;
	}
		
	/**
	 * Filters the cached link list by exact match on the raw link type id; no match gives an empty
	 * list, and each call returns a new list.
	 */
	public List<IAttributeWrapper> getLinks(String linkTypeId) throws TeamRepositoryException {
		List<IAttributeWrapper> result = new LinkedList<IAttributeWrapper>();
		for (LinkWrapper link : getLinks()) {
			if (link.getLinkTypeId().getRaw().equals(linkTypeId))
				result.add(link);
		}
		return result;
	}
	
	/**
	 * Not cached; reads the comment contents on every call and returns true when there is at least
	 * one.
	 */
	public boolean getHasComments() {
		if (fWorkItem.getComments().getContents().length > 0) {
			return true;
		} else 
			return false;
	}
	
	public IAttributeWrapper getDiscussedBy() throws TeamRepositoryException {
		return getComments();
	}
	
	public IAttributeWrapper getComments() throws TeamRepositoryException {
		
		// check the cache first
		IAttributeWrapper result;
		if ((result = fCachedCustomAttributeWrappers.get(COMMENTS_CACHE_KEY)) != null)
			return result;

		// The comment array is turned into a list view and handed to CommentsListWrapper, which
		// builds the wrapper shared by getComments() and getDiscussedBy().
		result = CommentsListWrapper.newInstance(fRepositoryItemService,fContext,Arrays.asList(fWorkItem.getComments().getContents()));
				
		// put to cache and return
		fCachedCustomAttributeWrappers.put(COMMENTS_CACHE_KEY,result);
		return result;
	}

	/**
	 * Shared path for every named getter and get(key): check cache, resolve attribute, read value,
	 * choose wrapper, store it.
	 */
	protected IAttributeWrapper getAttributeWrapper(String key) throws TeamRepositoryException {
		// Cache wrappers
		if (fCachedAttributeWrappers.containsKey(key))
			return fCachedAttributeWrappers.get(key);
		
		try {
			IAttribute attribute = getAttribute(key);
			// A missing attribute returns null without being cached, so each later call repeats
			// the server lookup.
			if (attribute == null) {
				return null;
			}
			Object value = getAttributeValue(attribute);
			
			IAttributeWrapper wrapper = createWrapperForAttribute(attribute, value);
			fCachedAttributeWrappers.put(key,wrapper);
			return wrapper;
		} catch (TeamRepositoryException e) {
			// Adds the attribute id to the message so a failure names the attribute it came from.
			throw new TeamRepositoryException("Cannot get attribute "+key,e); //$NON-NLS-1$
		}
		
	}

	protected IAttribute getAttribute(String key) throws TeamRepositoryException {
		// Attributes are resolved against the work item's own project area, so custom ids work
		// only where that area defines them.
		return fWorkItemServer.findAttribute(fWorkItem.getProjectArea(),key,null);
		
	}

	protected Object getAttributeValue(IAttribute attribute) throws TeamRepositoryException {
		return attribute.getValue(fWorkItemServer.getAuditableCommon(),fWorkItem,null);
		
	}

	/**
	 * Generic lookup by attribute id for templates, sharing the cache with the named getters.
	 */
	public Object get(String key) throws TeamRepositoryException {
		return getAttributeWrapper(key);
	}
	
	@Override
	public String getRaw() {
		try {
			// Joins type and id with a space; if the type label is "Defect" and the id is "42",
			// the result is "Defect 42". The checked exception is rethrown unchecked because this
			// override declares none.
			return getType().getRaw() + " " + getIdentifier().getRaw(); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			throw new RuntimeException(e);
		}
	}

	protected IAttributeWrapper createWrapperForAttribute(IAttribute attribute, Object value) throws TeamRepositoryException {
		
		String attributeType = attribute.getAttributeType();
		// HTML types are checked first and wrapped from the value's toString().
		if (AttributeTypes.HTML_TYPES.contains(attributeType))
			return new HTMLAttributeWrapper(fContext,value.toString());
		
		// For an unset timestamp, the label provider's text for null is passed as the placeholder
		// DateWrapper holds alongside the null; a set value is cast to Timestamp and that
		// placeholder stays null.
		if ("timestamp".equals(attributeType)) { //$NON-NLS-1$
			String nullValue = null;
			if (value == null) {
				IServerLabelProvider labelProvider = AttributeServerLabelProviderFactory.createLabelProviderWithLocalizationContext(attribute,
					null, 
					fContext.getCurrentLocalizationContext(), 
					fWorkItemServer);
				
				nullValue = labelProvider.getText(value);
			}
			return new DateWrapper(fContext,(Timestamp) value, nullValue);
		}
		
		if ("contributor".equals(attributeType)) {
			// The value is a contributor handle, fetched with the full profile so the wrapper can
			// use any of its properties.
			IContributor contributor = (IContributor) fRepositoryItemService.fetchItem((IItemHandle)value, ItemProfile.createFullProfile(IContributor.ITEM_TYPE).getPropertiesArray());
			
			return ContributorWrapper.getInstanceFromContributor(fContext,contributor);
		}
		
		IServerLabelProvider labelProvider = AttributeServerLabelProviderFactory.createLabelProviderWithLocalizationContext(attribute,
																	null,
																	fContext.getCurrentLocalizationContext(),
																	fWorkItemServer);
		// Fallback for every other type: the localized label text, trimmed of surrounding
		// whitespace.
		return new StringAttributeWrapper(fContext,labelProvider.getText(value).trim());
	}
}
