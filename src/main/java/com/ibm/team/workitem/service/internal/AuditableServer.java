/*
 * Server-side auditable library for work items: it fetches repository items by handle, location or
 * query through repository services, and hands process, content, locale, access-group and
 * enumeration requests on to the matching server services. The constructor must run first, since
 * it wires in the server library registry that every getService call goes through and registers
 * this instance as the IAuditableServer library. Each fetch by handle or query runs its results
 * through initializeAuditable, which calls protect on each non-null item. The cache lookups never
 * return a cached item, so every read goes to the repository.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.icu.util.ULocale;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.AuditableCache;
import com.ibm.team.workitem.common.internal.AuditableCommon;
import com.ibm.team.workitem.common.internal.ICommonServiceContext;
import com.ibm.team.workitem.common.internal.IEnumerationService;
import com.ibm.team.workitem.common.internal.linkdetection.WorkItemTextLinkDetector;
import com.ibm.team.workitem.common.internal.util.AuditablesHelper;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.query.ServerDataQueryIterator;
import com.ibm.team.workitem.service.internal.query.ServerDataRowQueryIterator;
import com.ibm.team.workitem.service.internal.query.ServerItemQueryIterator;
import com.ibm.team.workitem.service.internal.text.ServerLinkDetectorHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class AuditableServer extends AuditableCommon implements IAuditableServer {

	/**
	 * Registry behind getService, getPeer and library registration; it is the implementation
	 * object unwrapped from the IInternalServerLibraries service during construction.
	 */
	private IInternalServerLibraries fServerLibraries;
	/**
	 * Owning service, which supplies the authenticated contributor and the repository URLs.
	 */
	private AbstractService fService;
	/**
	 * Read once from the distributed operation service during construction; isInCluster returns
	 * this stored value and never asks again.
	 */
	private final boolean fInCluster;

	/**
	 * fServerLibraries has to be assigned before putServerLibrary is called, because that call
	 * goes through it. Registering this instance lets later lookups of IAuditableServer in that
	 * registry return this object. The link detector is then given a helper built on this
	 * instance.
	 */
	public AuditableServer(ICommonServiceContext serviceContext, AbstractService service) {
		super(serviceContext);
		fService = service;
		fServerLibraries = ((IInternalServerLibraries)getServiceContext().getService(IInternalServerLibraries.class)).getImplementation();
		fServerLibraries.putServerLibrary(IAuditableServer.class, this);
		WorkItemTextLinkDetector.setServerHelper(ServerLinkDetectorHelper.getInstance(this));
		fInCluster = ((IDistributedOperationService)service.getService(IDistributedOperationService.class)).isInCluster();
	}

	public AbstractService getParentService() {
		return fService;
	}

	/**
	 * The profile and the handle's item type decide which properties are fetched; the item is then
	 * passed to initializeAuditable before it is returned.
	 */
	public <T extends IAuditable> T resolveAuditable(IAuditableHandle handle, ItemProfile<T> profile, IProgressMonitor monitor)
			throws TeamRepositoryException {
		Collection properties = AuditablesHelper.getProperties(profile, handle.getItemType());
		T auditable = (T) getService(IRepositoryItemService.class).fetchItem(handle,(String[])properties.toArray(new String[properties.size()]));
		initializeAuditable(auditable);
		return auditable;
	}

	/**
	 * The property set is taken from the first handle's item type, so every handle in the list is
	 * expected to share that type. An empty list returns the shared immutable empty list at once,
	 * before anything is fetched.
	 */
	public List resolveAuditables(List handles, ItemProfile profile, IProgressMonitor monitor) throws TeamRepositoryException {
		if (handles.isEmpty()) {
			return Collections.EMPTY_LIST;
		}

		Collection properties = AuditablesHelper.getProperties(profile, ((IAuditableHandle)handles.get(0)).getItemType());
		List auditables = null;

		// fetch large handle lists in chunks of at most 2048 items
		if (handles.size() > 2048) {
			// Each pass adds chunk size minus one to i, and the loop's own increment adds one
			// more, so i moves forward by exactly one chunk. With 5000 handles the chunks are 0 to
			// 2048, 2048 to 4096 and 4096 to 5000, which makes three fetch calls.
			int itemHandleCount = handles.size();
			auditables = new ArrayList(itemHandleCount);
			for (int i = 0; i < itemHandleCount; i++) {
				List itemHandlesChunk = handles.subList(i, Math.min(i + 2048, itemHandleCount));
				auditables.addAll(Arrays.asList(getService(IRepositoryItemService.class).fetchItems((IAuditableHandle[])itemHandlesChunk.toArray(new IAuditableHandle[itemHandlesChunk.size()]), (String[]) properties.toArray(new String[properties.size()]))));
				i += itemHandlesChunk.size() - 1;
			}
		}
		else {
			// At 2048 handles or fewer a single fetch is made. Arrays.asList gives a fixed-size
			// list backed by the fetched array, so callers cannot add to or remove from it.
			auditables = Arrays.asList(getService(IRepositoryItemService.class).fetchItems((IAuditableHandle[])handles.toArray(new IAuditableHandle[handles.size()]),(String[]) properties.toArray(new String[properties.size()])));
		}

		// Null entries are passed on to initializeAuditable, which ignores them; every other item
		// has protect called on it.
		Iterator iter = auditables.iterator();
		while (iter.hasNext()) {
			initializeAuditable((IAuditable)iter.next());
		}
		return auditables;
	}

	/**
	 * When isSet reports value 1 as set in flags, the permission-aware path is used and any denied
	 * item makes the call fail. Otherwise the plain fetch runs.
	 */
	public <T extends IAuditable> List<T> resolveAuditables2(List<? extends IAuditableHandle> handles, ItemProfile<T> profile, int flags, IProgressMonitor monitor) throws TeamRepositoryException  {
		if (isSet(flags, 1)) {
			return resolveAuditablesPermissionAware(handles, profile, monitor);
		}

		return (List<T>) resolveAuditables(handles, profile, monitor);
	}

	/**
	 * Uses the same chunking as resolveAuditables, but asks for a fetch result that reports denied
	 * items. A single denied item anywhere fails the whole call with PermissionDeniedException,
	 * and items already fetched from earlier chunks are dropped.
	 */
	public <T extends IAuditable> List<T> resolveAuditablesPermissionAware(List<? extends IAuditableHandle> handles, ItemProfile<T> profile, IProgressMonitor monitor) throws TeamRepositoryException {
		if (handles.isEmpty()) {
			return Collections.EMPTY_LIST;
		}

		Collection properties = AuditablesHelper.getProperties(profile, handles.get(0).getItemType());
		List auditables = null;

		// fetch large handle lists in chunks of at most 2048 items
		if (handles.size() > 2048) {
			int itemHandleCount = handles.size();
			auditables = new ArrayList(itemHandleCount);
			for (int i = 0; i < itemHandleCount; i++) {
				List<? extends IAuditableHandle> itemHandlesChunk = handles.subList(i, Math.min(i + 2048, itemHandleCount));
				IFetchResult fetchResult = getService(IRepositoryItemService.class).fetchItemsPermissionAware(itemHandlesChunk.toArray(new IAuditableHandle[itemHandlesChunk.size()]), (String[]) properties.toArray(new String[properties.size()]));
				// Checked chunk by chunk, so once a chunk has a denied item no later chunk is
				// fetched.
				if (fetchResult.hasPermissionDeniedItems()) {
					throw new PermissionDeniedException(Messages.getClientString("AuditableServer.MISSING_PERMISSION")); //$NON-NLS-1$
				}

				auditables.addAll(fetchResult.getRetrievedItems());
				i += itemHandlesChunk.size() - 1;
			}
		}
		else {
			IFetchResult fetchResult = getService(IRepositoryItemService.class).fetchItemsPermissionAware(handles.toArray(new IAuditableHandle[handles.size()]),(String[]) properties.toArray(new String[properties.size()]));
			if (fetchResult.hasPermissionDeniedItems()) {
				throw new PermissionDeniedException(Messages.getClientString("AuditableServer.MISSING_PERMISSION")); //$NON-NLS-1$
			}
			// The retrieved items are copied into a new ArrayList, so the list returned here can
			// be changed, unlike the list from the plain small-list fetch.
			auditables = new ArrayList(fetchResult.getRetrievedItems());
		}

		Iterator iter = auditables.iterator();
		while (iter.hasNext()) {
			initializeAuditable((IAuditable)iter.next());
		}
		return auditables;
	}

	/**
	 * The id is always wrapped in a work item handle, whatever item it names. The item is fetched
	 * with the COMPLETE property set and is not passed to initializeAuditable.
	 */
	public IItem fetchItem(UUID itemId, IProgressMonitor monitor) throws TeamRepositoryException {
		IItemHandle handle = IWorkItem.ITEM_TYPE.createItemHandle(itemId, null);
		IRepositoryItemService itemService = (IRepositoryItemService)getServiceContext().getService(IRepositoryItemService.class);
		return itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	/**
	 * Lists the handles of every item of the profile's type, then resolves them all with one
	 * resolveAuditables call, which splits them into chunks when there are more than 2048.
	 */
	public List findAuditables(ItemProfile profile, IProgressMonitor monitor) throws TeamRepositoryException {
		QueryIterator iter = WorkItemQueries.all(this, profile.getItemType());
		List<IAuditable> auditables = resolveAuditables(iter.toList(monitor), profile, monitor);
		for (IAuditable auditable : auditables) {
			initializeAuditable(auditable);
		}
		return auditables;
	}

	/**
	 * No server-side cache is consulted, so this always returns null and callers must fetch the
	 * item instead.
	 */
	public <T extends IAuditable> T findCachedAuditable(IAuditableHandle handle, ItemProfile<T> profile) {
		return null;
	}
	
	/**
	 * Always the immutable empty list, for the same reason as findCachedAuditable.
	 */
	public <T extends IAuditable> List<T> findAllCachedAuditables(ItemProfile<T> profile) {
		return Collections.emptyList();
	}

	public IItemHandle resolveHandleFromLocation(Location location) throws TeamRepositoryException {
		return getService(ILocationService.class).resolveItemHandle(location);
	}

	/**
	 * The properties come from the profile and the location's item type. The item comes straight
	 * from the location service and is not passed to initializeAuditable.
	 */
	public <T extends IAuditable> T resolveAuditableByLocation(Location location, ItemProfile<T> profile, IProgressMonitor monitor) throws TeamRepositoryException {
		return (T) getService(ILocationService.class).resolveItem(location, AuditablesHelper.getPropertiesArray(profile, location.getItemType()));
	}

	/**
	 * A null profile sends a null property array to the process server service.
	 */
	public IProcessArea findProcessAreaByURI(URI areaURI, ItemProfile profile, IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessServerService processServer = getService(IProcessServerService.class);
		return processServer.findProcessArea(areaURI.toString(), profile != null ? profile.getPropertiesArray() : null);
	}

	/**
	 * The profile's property array for the process definition type is passed, with null as the
	 * second argument.
	 */
	public IProcessDefinition findProcessDefinition(String processId, ItemProfile profile, IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessServerService processServer = getService(IProcessServerService.class);
		return (IProcessDefinition) processServer.findProcessDefinition(processId, null, AuditablesHelper.getPropertiesArray(profile, IProcessDefinition.ITEM_TYPE));
	}

	/**
	 * A full profile is fetched so that isInitialized can be read. Initialization is only asked
	 * for while the area is not yet initialized, so once that has happened later calls only fetch
	 * the area.
	 */
	public void initializeProjectArea(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessServerService processServer = getService(IProcessServerService.class);
		IProjectArea item = resolveAuditable(projectArea, ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), monitor);
		if (item.isInitialized() == false) {
			processServer.initializeProjectArea(item, null);
		}
	}

	public IAuditableCommonProcess getProcess(IProcessAreaHandle processArea, IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessServerService processServer = getService(IProcessServerService.class);
		// Only the projectArea property is requested before the area is handed to
		// getServerProcess.
		ItemProfile<IProcessArea> profile = ItemProfile.createProfile(IProcessArea.ITEM_TYPE, new String[] { ProcessCommon.getPropertyName(IProcessArea.class, "projectArea") });
		IProcessArea area = resolveAuditable(processArea, profile,  monitor);

		IServerProcess serverProcess = processServer.getServerProcess(area);
		// The server process is wrapped so that callers get the common process interface.
		return new AuditableServerProcess(this, serverProcess);
	}

	public IOperationReport execute(ProcessRunnable runnable, String name, IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessServerService processServer = getService(IProcessServerService.class);
		return processServer.execute(runnable, name);
	}

	/**
	 * Each locale from ClientMessages is converted to a ULocale, in the order the enumeration
	 * returns them.
	 */
	public List<ULocale> getUserLocales() {
		List<ULocale> list = new ArrayList<ULocale>();
		Enumeration<Locale> locales = ClientMessages.getLocales();
		while (locales.hasMoreElements()) {
			list.add(ULocale.forLocale(locales.nextElement()));
		}
		return list;
	}

	public IContributorHandle getUser() {
		// Casts the owning service's authenticated contributor to a contributor handle.
		return (IContributorHandle)fService.getAuthenticatedContributor();
	}

	public List<IProcessArea> getProcessAreas(IContributor user, IProjectAreaHandle projectAreaHandle, ItemProfile<IProcessArea> profile, IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessServerService processServer = getService(IProcessServerService.class);
		// A null profile sends null properties; the result is a fixed-size list backed by the
		// returned array.
		return Arrays.asList(processServer.findProcessAreas(user, projectAreaHandle, profile != null ? (String[])profile.getProperties().toArray(new String[0]) : null));
	}

	public Object getOrigin() {
		// Always null.
		return null;
	}

	public String getRepositoryURI() {
		return fService.getRepositoryURL();
	}

	public String getPublicRepositoryURI() {
		return fService.getPublicRepositoryURL();
	}

	public String getRequestRepositoryURI() {
		return fService.getRequestRepositoryURL();
	}

	public Object getServerLibrary(Class libraryInterface) {
		// Library lookup goes through WorkItemServerLibraries with this instance, whereas getPeer
		// reads common libraries from fServerLibraries.
		return WorkItemServerLibraries.getLibrary(this, libraryInterface);
	}

	public <T> T getPeer(Class<T> peerInterface) {
		return (T) Utils.getCommonLibrary(fServerLibraries, peerInterface);
	}

	/**
	 * Null input is skipped rather than rejected, because the lists from the resolve methods can
	 * hold null entries.
	 */
	private void initializeAuditable(IAuditable auditable) throws TeamRepositoryException {
		if (auditable == null) {
			return;
		}
		auditable.protect();
	}

	public void retrieveContent(IContent content, OutputStream outStream,IProgressMonitor monitor) throws TeamRepositoryException {
		IContentService contentService = getService(IContentService.class);
		contentService.retrieveContent(content, outStream);
	}

	public IContent storeContent(String contentType, String characterEncoding,
			InputStream inStream, long length, IProgressMonitor monitor) throws TeamRepositoryException {
		IContentService contentService = getService(IContentService.class);
		return contentService.storeContent(contentType,  characterEncoding, inStream,  length);
	}

	/**
	 * A null monitor is replaced with a NullProgressMonitor before the team area is resolved with
	 * a full profile and passed to the process service.
	 */
	public IDevelopmentLine getDevelopmentLine(ITeamAreaHandle teamArea,IProgressMonitor monitor) throws TeamRepositoryException {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		ITeamArea area = resolveAuditable(teamArea, ItemProfile.createFullProfile(ITeamArea.ITEM_TYPE), monitor);
		IProcessServerService processService = getService(IProcessServerService.class);
		return processService.getDevelopmentLine(area);
	}

	public List<IIteration> findCurrentIterations(
			IDevelopmentLineHandle developmentLine, IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessServerService processService = getService(IProcessServerService.class);
		// Wraps the returned array in a fixed-size list.
		return Arrays.asList(processService.getCurrentIterations(developmentLine));
	}

	public IProcessItem saveProcessItem(IProcessItem processItem,
			IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessServerService processServerService = getService(IProcessServerService.class);
		IItemsResponse response = processServerService.saveProcessItem(processItem);
		// Only the first client item in the response is returned.
		return (IProcessItem) response.getClientItems()[0];
	}
	
	public List<IProcessItem> saveProcessItems(List<IProcessItem> processItems, IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessServerService processService = getService(IProcessServerService.class);
		// The list is turned into an array for a single save call. The client items from the
		// response are then copied, in the order they come back, into a new list that can be
		// changed.
		IItemsResponse response = processService.saveProcessItems(processItems.toArray(new IProcessItem[processItems.size()]));

		List<IProcessItem> list = new ArrayList<IProcessItem>();
		for (IItem processItem : response.getClientItems()) {
			list.add((IProcessItem) processItem);
		}

		return list;
	}

	public void addItemTypeCache(IItemType itemType, AuditableCache.IItemTypeCache<? extends IAuditable> typeCache) {
		// Assert.isLegal throws IllegalArgumentException unless the item type shares the work item
		// namespace, so only work item model types can get a type cache here.
		Assert.isLegal(itemType.getNamespaceURI().equals(IWorkItem.ITEM_TYPE.getNamespaceURI()));
		super.addItemTypeCache(itemType, typeCache);
	}

	public <T> T getService(Class<T> serviceInterface) {
		// Every service lookup in this class passes through here, so it relies on the constructor
		// having set fServerLibraries.
		return fServerLibraries.getService(serviceInterface);
	}
	
	public boolean isInCluster() {
		return fInCluster;
	}

	public List<com.ibm.team.workitem.common.internal.enumeration.Enumeration> resolvePersistedEnumerations(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException  {
		// The enumerations the enumeration service resolves for the project area are returned as a
		// fixed-size list.
		com.ibm.team.workitem.common.internal.enumeration.Enumeration[] enumerations = getService(IEnumerationService.class).resolveEnumerations(projectArea);
		return Arrays.asList(enumerations);
	}

    public IAccessGroup[] getAccessGroups(String nameFilter, int maxResults, IProgressMonitor monitor) throws TeamRepositoryException {
		IAccessGroupService accessGroupService = getService(IAccessGroupService.class);
		// The first argument is passed as null, and the name filter and result limit are passed on
		// unchanged.
		return accessGroupService.getAvailableAccessGroups(null, nameFilter, maxResults);
    }

    public IAccessGroup getAccessGroupForGroupContextId(UUID groupContextId, IProgressMonitor monitor) throws TeamRepositoryException {
		IAccessGroupService accessGroupService = getService(IAccessGroupService.class);
		return accessGroupService.getAccessGroupForGroupContextId(groupContextId);
    }

	@Override
	public <T> QueryIterator<T> getDataQueryIterator(IDataQuery dataQuery, Object[] parameters, UUID[] contextIds, QueryIterator.ReadMode readMode) {
		// Each call returns a new iterator bound to the server query service; the parameters,
		// context ids and read mode are passed through unchanged.
		return new ServerDataQueryIterator<T>(getService(IServerQueryService.class), dataQuery, parameters, contextIds, readMode);
	}

	@Override
	public QueryIterator<IDataRow> getDataRowQueryIterator(IDataQuery dataQuery, Object[] parameters, UUID[] contextIds, QueryIterator.ReadMode readMode) {
		// Same as getDataQueryIterator, but the iterator yields raw data rows.
		return new ServerDataRowQueryIterator(getService(IServerQueryService.class), dataQuery, parameters, contextIds, readMode);
	}

	@Override
	public <T extends IItemHandle> QueryIterator<T> getItemQueryIterator(IItemQuery itemQuery, Object[] parameters, UUID[] contextIds, QueryIterator.ReadMode readMode) {
		// Same pattern for item queries; the iterator yields item handles of type T.
		return new ServerItemQueryIterator<T>(getService(IServerQueryService.class), itemQuery, parameters, contextIds, readMode);
	}

}
