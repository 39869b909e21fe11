/*
 * Provides the server-side work item library: saving, deleting and drafting work items, resolving
 * their links, managing categories, attachments and project configuration, and answering
 * configuration-management lookups on deliverables. Every service lookup goes through getService,
 * which delegates to the auditable server, so the service context given to the constructor must
 * provide that server as its auditable common object. Saves are batched: each request is turned
 * into save parameters, sent in one repository call, and the returned states are merged back into
 * the caller's work item objects. Configuration-management methods find deliverables by link type
 * and then follow their contributes-to-configuration links, paging through repository queries 512
 * handles at a time. Per-project configuration objects are cached in a concurrent map shared by
 * all threads that use this instance.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.signature.ISignatureVerificationService;
import com.ibm.team.rtc.common.service.AbstractConfigurationValueProvider;
import com.ibm.team.rtc.common.service.projectarea.IProjectConfigurationETagService;
import com.ibm.team.workitem.api.common.connectors.IDataConnector;
import com.ibm.team.workitem.common.ILinkConfigurationContext;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.ICommonServiceContext;
import com.ibm.team.workitem.common.internal.IProjectConfiguration;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.ResourceLocation;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.attributevaluelabelprovider.IAttributeValueLabelProvider;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.internal.model.query.BaseDeliverableQueryModel;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;
import com.ibm.team.workitem.common.internal.util.CategoriesManager;
import com.ibm.team.workitem.common.internal.util.CategoryTreeNode;
import com.ibm.team.workitem.common.internal.util.EMFHelper;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.StreamUtils;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.MultiStaleDataException;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.IWorkItemWrapper;
import com.ibm.team.workitem.service.internal.connector.DataConnectorRegistry;
import com.ibm.team.workitem.service.internal.draft.DraftFactory;
import com.ibm.team.workitem.service.internal.draft.DraftWorkItem;
import com.ibm.team.workitem.service.internal.ple.DeliverableResolversRegistry;
import com.ibm.team.workitem.service.internal.ple.IDeliverableResolver;
import com.ibm.team.workitem.service.internal.query.PredefinedQueryRegistry;
import com.ibm.team.workitem.service.internal.rest.DynaCacheManager;
import com.ibm.team.workitem.service.internal.rest.Resolver;
import com.ibm.team.workitem.service.internal.text.ServerLinkDetectorHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

/**
 * Client/Server common behavior for the IWorkItemServer. 
 */
public class WorkItemServer extends WorkItemCommon implements IInternalWorkItemServer{

    /**
     * Used only for debug output; each debug call is guarded by isDebugEnabled so the message
     * strings, and any deliverable resolution they need, are built only when debug logging is on.
     */
    private static final Log fgLogger = LogFactory.getLog(WorkItemServer.class);

    /**
     * Lazily filled cache of one ProjectConfiguration per project area item id, read and written
     * only by getProjectConfiguration; initial capacity 8, load factor 0.9 and a concurrency level
     * of 1. Nothing in this class removes entries, so a configuration lives as long as this server
     * instance.
     */
    private final ConcurrentHashMap<UUID,ProjectConfiguration> fConfigurations = new ConcurrentHashMap<UUID,ProjectConfiguration>(8,/*load factor*/0.9f,/*concurrent readers*/1);
	
    /**
     * Configuration value provider
     * 
     */
    public static class ConfigurationValueProvider extends AbstractConfigurationValueProvider {

        /**
         * Constructor
         */
        public ConfigurationValueProvider() {
            super();
        }
    }
	
    /**
     * Creates a new <code>WorkItemServer</code> and registers it as the
     * IWorkItemServer server library.
     */
    public WorkItemServer(ICommonServiceContext serviceContext) {
        // The base class must hold the service context before getServiceContext can be called on
        // the next line.
        super(serviceContext);
	// Registering here means that constructing an instance is enough to make it the
	// IWorkItemServer library that other server code looks up; a second construction replaces the
	// registration with the newer instance.
	IInternalServerLibraries serverLibraries = getServiceContext().getService(IInternalServerLibraries.class);
        serverLibraries.putServerLibrary(IWorkItemServer.class, this);
    }

    // method documentation is inherited
    public IStatus saveWorkItem(IWorkItem workItem, String workflowAction) throws TeamRepositoryException {
        // Convenience overload with no references; null references later skip the link update
        // after the save.
        return saveWorkItem2(workItem, null, workflowAction);
    }

    // method documentation is inherited
    public IStatus saveWorkItem2(IWorkItem workItem, IWorkItemReferences references, String workflowAction) throws TeamRepositoryException {
        // Passes an empty set of additional save parameters so saveWorkItem3 never sees null.
        return saveWorkItem3(workItem, references, workflowAction, Collections.<String>emptySet());
    }

    // method documentation is inherited
    public IStatus saveWorkItem3(IWorkItem workItem, IWorkItemReferences references, String workflowAction, Set<String> additionalSaveParameters) throws TeamRepositoryException {
    	// Wraps a single work item with no dependent items, so the batch path in saveWorkItems
    	// handles the single and the multi-item save alike.
    	WorkItemWrapper wrapper = new WorkItemWrapper(workItem, references, workflowAction, additionalSaveParameters, Collections.<IAuditable>emptySet());
    	return saveWorkItems(Collections.singletonList(wrapper));    
    }
    
    // method documentation is inherited
    public IStatus saveWorkItems(List<? extends IWorkItemWrapper> workItems) throws TeamRepositoryException {

        // A null or empty list is rejected by the assertions before any save parameter is built.
        Assert.isNotNull(workItems);
        Assert.isLegal(!workItems.isEmpty());

        MultiSaveParameterDTO multiSaveParameter = RcpFactory.eINSTANCE.createMultiSaveParameterDTO();
        List<SaveParameterDTO> saveParameters = new ArrayList<SaveParameterDTO>();
        // Dependent items are collected separately so they can be placed ahead of all work items
        // in the request.
        List<SaveParameterDTO> dependentParameters = new ArrayList<SaveParameterDTO>();
        
        for (IWorkItemWrapper wrapper : workItems) {
            IWorkItem workItem = wrapper.getWorkItem();
            // Ensure the creator is set
            if (workItem.isPropertySet(IWorkItem.CREATOR_PROPERTY) && workItem.getCreator() == null) {
                // The current user of the auditable common object becomes the creator.
                workItem.setCreator(getAuditableCommon().getUser());
            }

            // If resolver is set but value is null, set to unassigned to mimic auto setting of the
            // value on the server during save. 
            if (workItem.isPropertySet(IWorkItem.RESOLVER_PROPERTY) && ((WorkItem) workItem).getResolver() == null) {
                ((WorkItem) workItem).setResolver((IContributorHandle) getAuditableCommon().createAuditableHandle(
                        IContributor.ITEM_TYPE, DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
            }

            // One save parameter per wrapper, carrying its references, workflow action and
            // additional save parameters.
            saveParameters.add(Utils.createSaveParameter(workItem, wrapper.getReferences(), wrapper.getAction(), wrapper.getAdditionalSaveParameters()));
            
            // Dependent items get no references, no action and no extra parameters.
            for (IAuditable auditable : wrapper.getDependentItems()) {
                SaveParameterDTO dependentParameter = Utils.createSaveParameter(auditable, null, null, Collections.<String>emptySet());
                dependentParameters.add(dependentParameter);
            }
        }
        
        // Dependents are added first and the work items after them; for two wrappers with one
        // dependent each the order is dep1, dep2, wi1, wi2.
        multiSaveParameter.getSaveParameters().addAll(dependentParameters);
        multiSaveParameter.getSaveParameters().addAll(saveParameters);

        // One repository round trip covers all items; the operation name comes from the base
        // class.
        MultiSaveResultDTO multiSaveResult = save(getSaveWorkItemName(), multiSaveParameter, null);

        // There may be saved dependent entities but we are only preparing the workitems for return
        try {
            // Raises an exception when any item failed to save, before any working copy or caller
            // object is touched.
            Utils.checkSaveResult(getAuditableCommon().getOrigin(), multiSaveResult);
        } catch (MultiStaleDataException x) {
            // Callers of this API see a plain StaleDataException; the multi-item exception is kept
            // as the cause.
            throw new StaleDataException(x.getMessage(), x);
        }

        // update the working copy if necessary
        Utils.updateWorkingCopies(multiSaveParameter, multiSaveResult);
        
        // Results for dependent items are skipped by the instanceof check below; only work item
        // states are merged back.
        List<SaveResultDTO> saveResults = multiSaveResult.getSaveResults();
        for (SaveResultDTO saveResult : saveResults) {
            if (saveResult.getUpdatedState() instanceof IWorkItem) {
                IWorkItem newWorkItem = (IWorkItem) saveResult.getUpdatedState();
                // Matching is by item id, so the state is merged into the object the caller passed
                // in.
                IWorkItemWrapper wrapper = findWrapper(workItems, newWorkItem);
                if (wrapper == null) {
                    // the updated item had no matching save request
                    continue;
                }
                ((ItemHandle) newWorkItem).setImmutable(false);
                // Copies the saved state into the caller's work item, so the caller's object
                // reflects server-assigned values such as the id and modification data.
                EMFHelper.merge((EObject) wrapper.getWorkItem(), (EObject) newWorkItem);

                // References are optional per wrapper; when present they are updated from the
                // links the server reports as saved.
                if (wrapper.getReferences() != null) {
					((WorkItemReferences) wrapper.getReferences()).remoteUpdate(saveResult.getUpdatedLinks(), false);
                }
            }
        }

        IStatus status = multiSaveResult.getStatus();
        // A save result without a status is reported as OK.
        return status == null ? Status.OK_STATUS : status;
    }
    
    // method documentation is inherited
    public IStatus deleteWorkItem(IWorkItemHandle workItem) throws TeamRepositoryException {
        // A null handle is treated as nothing to delete and reports OK without a permission check.
        if(workItem==null)
            return Status.OK_STATUS;
        // The batch call returns one status per handle, so index 0 is the status of this single
        // handle.
        return deleteWorkItems(Collections.singletonList(workItem)).get(0);
    }

    // method documentation is inherited
    public List<IStatus> deleteWorkItems(List<IWorkItemHandle> workItems) throws TeamRepositoryException {
        IPermissionService permissionService = getService(IPermissionService.class);
        // The caller needs one of two admin permissions: the first is tried, and only if it is
        // denied is the second asserted; if that also fails its PermissionDeniedException
        // propagates.
        try {
            permissionService.assertPermission("JazzAdmins");
        } catch (PermissionDeniedException e) {
            permissionService.assertPermission("JazzProjectAdmins");
        }

        // The permission check runs before this test, so even an empty request fails for a caller
        // without either permission; an empty or null list then yields a single OK status, not an
        // empty list.
        if (workItems == null || workItems.isEmpty()) {
            return Collections.singletonList(Status.OK_STATUS);
        }
        IWorkItemRepositoryService workItemService = getService(IWorkItemRepositoryService.class);
        IWorkItemHandle[] itemsToDelete=workItems.toArray(new IWorkItemHandle[workItems.size()]);
        StatusResultDTO[] status = workItemService.deleteWorkItems(itemsToDelete);
        List<IStatus> result=new ArrayList<IStatus>(status.length);
        // Each repository status result is turned into an IStatus with this plug-in's id, keeping
        // its severity, message and rebuilt exception, in the order returned.
        for (StatusResultDTO cur:status) {
            result.add(new Status(cur.getSeverity(), "com.ibm.team.workitem.service", //$NON-NLS-1$
                    cur.getMessage(), Utils.getException(cur.getException())));
        }
        return result;
    }

    /**
     * Linear search returning the first wrapper whose work item has the same item id, or null; if
     * the list holds the same item twice, only the first wrapper receives the merged state.
     */
    private IWorkItemWrapper findWrapper(List<? extends IWorkItemWrapper> workItems, IWorkItem workItem) {
        for (IWorkItemWrapper wrapper : workItems) {
            if (workItem.sameItemId(wrapper.getWorkItem())) {
                return wrapper;
            }
        }
        
        return null;
    }

    // method documentation is inherited
    public IWorkItemReferences resolveWorkItemReferences(IWorkItemHandle workItem, IProgressMonitor monitor) throws TeamRepositoryException {
        // A new, unsaved work item has no stored links, so an empty references object is built
        // without querying the link service.
        if (workItem instanceof IWorkItem && ((IWorkItem)workItem).isNewItem()) {
            return new WorkItemReferences((IWorkItem)workItem);
        }

        ILinkService linkService = getService(ILinkService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);

        // Builds a reference to the work item and collects every link page from the first one
        // onward.
        IReference reference = linkServiceLibrary.referenceFactory().createReferenceToItem(workItem);
        ILinkCollection newLinks = linkServiceLibrary.findLinks(reference).getAllLinksFromHereOn();

        // The work item is resolved with the small profile, so the returned references hold a
        // fresh copy rather than the passed handle.
        return new WorkItemReferences(
            (IWorkItem)getAuditableCommon().resolveAuditable(workItem, IWorkItem.SMALL_PROFILE, null), 
            newLinks);
    }

	/**
     * Returns the configuration URI linked to the first deliverable related to the
     * work item by the given link type, or null if there is none.
	 */
	@Override
	public String getConfigurationManagementUriByLinkType(String projectAreaId, String workItemId, String linkTypeId) throws TeamRepositoryException {
        // The resolver is chosen by the work item item type and maps the work item to deliverables
        // through the given link type.
        IDeliverableResolver resolver =	DeliverableResolversRegistry.getDeliverableResolver(WorkItem.ITEM_TYPE);
        
        // If workItemId is null or empty, getItemHandle yields null and that null handle is what
        // the resolver receives.
        List<IDeliverableHandle> deliverables = resolver.getDeliverables(
        		getItemHandle(WorkItem.ITEM_TYPE, workItemId), 
        		ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeId));
        
		// Only the first deliverable returned is consulted; later deliverables are never checked
		// even when the first has no configuration link.
		if( deliverables.size() > 0){
			ILink gcLink = getConfigurationManagementLinkForRelease(deliverables.get(0));
			if (gcLink != null)
				return gcLink.getTargetRef().createURI().toString();
		}

		if (fgLogger.isDebugEnabled()) {
			fgLogger.debug("WorkItemServer#getConfigurationManagementUriByLinkType(String, String, String): " //$NON-NLS-1$
					+ (deliverables.isEmpty() ? "no deliverables" : getDeliverableDebugOutput(deliverables.get(0), null))); //$NON-NLS-1$
		}

		// no configuration found for this WorkItem and LinkType
		return null;
	}

    /**
     * For each link type, returns the configuration URI linked to the first deliverable
     * related to the work item by that link type, or null if there is none.
     */
    @Override
    public String[] getConfigurationManagementUriForLinkTypes(String projectAreaId, String workItemId,
																String[] linkTypeIds) throws TeamRepositoryException {
		// The result is parallel to linkTypeIds: entry i holds the URI for linkTypeIds[i] or null.
		String[] result = new String[linkTypeIds.length];
		
		IDeliverableResolver resolver =	DeliverableResolversRegistry.getDeliverableResolver(WorkItem.ITEM_TYPE);
		
		// Each link type triggers its own resolver call and link query, so cost grows linearly
		// with the number of link types.
		for(int i = 0; i < linkTypeIds.length; i++){
			String linkTypeId = linkTypeIds[i];
			
			List<IDeliverableHandle> deliverables = resolver.getDeliverables(
								getItemHandle(WorkItem.ITEM_TYPE, workItemId), 
								ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeId));
			
			// As in getConfigurationManagementUriByLinkType, only the first deliverable for the
			// link type is used.
			if( deliverables.size() > 0){
	            ILink gcLink = getConfigurationManagementLinkForRelease(deliverables.get(0));
	            if (gcLink != null) {
					final String gc = gcLink.getTargetRef().createURI().toString();
					result[i] = gc; 
				} else
					result[i] = null;
			} else
				result[i] = null;
		}

		if (fgLogger.isDebugEnabled()) {
			// Logs the project area id, work item id and each link type paired with its result.
			fgLogger.debug("WorkItemServer#getConfigurationManagementUriForLinkTypes(String, String, String[]): " + projectAreaId + " - " + workItemId + getLinkTypesDebugOutput(linkTypeIds, result));//NON-NLS-1//$NON-NLS-1$
		}
	
        return result;
    }

    /**
     * Looks for contributes-to-configuration links whose source is the given deliverable and
     * returns the first one, or null when there are none.
     */
    public ILink getConfigurationManagementLinkForRelease(IDeliverableHandle deliverable) throws TeamRepositoryException {
		ILinkServiceLibrary linkServiceLibrary = getLinkServiceLibrary();
		final IReference source = linkServiceLibrary.referenceFactory().createReferenceToItem(deliverable);
		// Only the first page of links is read here, which is enough because at most one link is
		// used.
		final ILinkQueryPage linkQueryPage = linkServiceLibrary.findLinksBySource("com.ibm.team.workitem.linktype.contributesToConfiguration", source); //$NON-NLS-1$
		final ILinkCollection linkCollection = linkQueryPage.getLinks();

		if (linkCollection.size() > 0) {
			// When several links exist, the one returned is the first element of the collection's
			// array form.
			ILink link = (ILink)linkCollection.toArray()[0];
			if (fgLogger.isDebugEnabled()) {
				fgLogger.debug("WorkItemServer#getConfigurationManagementLinkForRelease(IDeliverableHandle): " + getDeliverableDebugOutput(deliverable, link)); //$NON-NLS-1$
			}
			return link;
		}

		if (fgLogger.isDebugEnabled()) {
			fgLogger.debug("WorkItemServer#getConfigurationManagementLinkForRelease(IDeliverableHandle): " //$NON-NLS-1$
					+ getDeliverableDebugOutput(deliverable, null));
		}

		return null;
	}

	/**
	 * Pairs link type ids with results up to the shorter of the two arrays; for ids [a, b] and
	 * results [x, null] the output is "[a - x] [b - null] " with a trailing space.
	 */
	private String getLinkTypesDebugOutput(String[] linkTypeIds,
			String[] gcs) {
		String details = ""; //$NON-NLS-1$
		for (int i = 0; i < linkTypeIds.length && i < gcs.length; i++) {
			details = details + "[" + linkTypeIds[i] + " - " + gcs[i] + "] ";		 //$NON-NLS-1$//NON-NLS-2$//$NON-NLS-3$
		}
		return details;
	}

	/**
	 * Builds a debug label from the deliverable name and, if a link is given, its target
	 * reference; either part may be absent, giving an empty or partial string.
	 */
	private String getDeliverableDebugOutput(IDeliverableHandle deliverableHandle, ILink link) {
		String details = "";		 //$NON-NLS-1$
		try {
			if (deliverableHandle != null) {					
				// A full IDeliverable already carries its name; a bare handle must be resolved
				// first.
				if (deliverableHandle instanceof IDeliverable) {
					details += ((IDeliverable) deliverableHandle).getName();					
				} else {
					// Resolving the handle costs a repository fetch with the full profile, which
					// only happens in debug logging paths.
					Resolver resolver = new Resolver(this);
					IDeliverable deliverable = (IDeliverable) resolver.resolveAuditable(deliverableHandle,
							IDeliverable.FULL_PROFILE);
					deliverable = (IDeliverable) deliverable.getWorkingCopy();
					details += deliverable.getName();
				}
			}

			if (link != null) {
				details += " - " + link.getTargetRef().toString(); //$NON-NLS-1$
			}
		} catch (Exception e) {
			details += e.getMessage();			
		}

		return details;
	}

    /**
     * Forwards directly to the work item repository service, which sets the change event's
     * modified time.
     */
    @Override
    public void setChangeEventModifiedTimeForTRS(final IChangeEvent changeEvent, final Timestamp modifiedTime) throws TeamRepositoryException {
        final IWorkItemRepositoryService workItemService = getService(IWorkItemRepositoryService.class);
        workItemService.setChangeEventModifiedTime(changeEvent,modifiedTime);
    }

    /**
     * this method will return the link that represents the configuration 
     * management to the specification parameter configurationURI
     * @param configurationURI
     * the URI of the configuration management
     * @return the links, or null if configurationURI is null or empty
     * @throws TeamRepositoryException
     */
    public ILinkCollection getConfigurationManagementLinksForConfiguration(String configurationURI) throws TeamRepositoryException {
        // A null or empty URI returns null rather than an empty collection, so callers must check
        // for null.
        if (configurationURI==null || configurationURI.length()==0)
            return null;
        URI targetURI = null;
        try {
            // A malformed URI is reported as a TeamRepositoryException that wraps the syntax
            // error.
            targetURI = new URI(configurationURI);
        } catch (final URISyntaxException e) {
            throw new TeamRepositoryException(e);
        }
        final IReference target = getLinkServiceLibrary().referenceFactory().createReferenceFromURI(targetURI);
        // Finds contributes-to-configuration links by target, that is, links from any source
        // pointing at this configuration; only the first page of links is returned.
        final ILinkQueryPage linkQueryPage = getLinkServiceLibrary()
        .findLinks("com.ibm.team.workitem.linktype.contributesToConfiguration", target); //$NON-NLS-1$
        return linkQueryPage.getLinks();
    }

    @Override
    public List<IDeliverableHandle> getDeliverablesForConfiguration(String projectAreaItemId, String configurationURI) throws TeamRepositoryException {
        // A null project area id fails the assertion; the id string must parse as a UUID for the
        // handle below.
        Assert.isNotNull(projectAreaItemId);

        IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaItemId), null);
        BaseDeliverableQueryModel.DeliverableQueryModel deliverableQueryModel = BaseDeliverableQueryModel.DeliverableQueryModel.ROOT;
        BaseAuditableLinkQueryModel.AuditableLinkQueryModel linksQueryModel = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
        // Matches links of the contributes-to-configuration type whose target URI equals the given
        // configuration URI.
        IPredicate linkTypePredicate = linksQueryModel.name()._eq("com.ibm.team.workitem.linktype.contributesToConfiguration")._and(linksQueryModel.targetRef().uri()._eq(configurationURI)); //$NON-NLS-1$
        // Keeps a deliverable only if such a link exists with the deliverable's item id as the
        // link source's referenced item id.
        IPredicate deliverablePredicate = deliverableQueryModel._exists(linksQueryModel, deliverableQueryModel.itemId(), linksQueryModel.sourceRef().referencedItem().itemId(), linkTypePredicate);
        // Restricts matches to deliverables owned by the given project area.
        deliverablePredicate = deliverablePredicate._and(deliverableQueryModel.projectArea()._eq(projectArea));

        final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(deliverableQueryModel);
        query.filter(deliverablePredicate);
        // Newest deliverables by sequence value come first, and distinct drops rows repeated by
        // the link join.
        query.orderByDsc(BaseDeliverableQueryModel.DeliverableQueryModel.ROOT.sequenceValue());
        query.distinct();

        // Page size for the initial query and each following fetch.
        final int batchSize = 512;

        IItemQueryPage queryPage =
            (IItemQueryPage) getAuditableServer().queryItems(query, IQueryService.EMPTY_PARAMETERS, batchSize, null);

        List<IDeliverableHandle> deliverables = new ArrayList<IDeliverableHandle>();

        // Pulls pages until none remain; for 1200 matches this runs three times, adding 512, 512
        // and 176 handles.
        while (true) {
            deliverables.addAll(queryPage.getItemHandles());
            if (queryPage.hasNext()) {
                queryPage =
                    (IItemQueryPage) getAuditableServer().fetchPage(queryPage.getToken(), queryPage.getNextStartPosition(), batchSize, null);
            } else {
                break;
            }
        }

        return deliverables;
    }

    /**
     * Collects the distinct target URIs of every contributes-to-configuration link whose source is
     * a deliverable in the project area.
     */
    public Set<String> getConfigurationMangementUris(String projectAreaItemId) throws TeamRepositoryException{
        if (fgLogger.isDebugEnabled())
            fgLogger.debug("WorkItemServer#getConfigurationMangementUris(String): "+projectAreaItemId); //$NON-NLS-1$
        Assert.isNotNull(projectAreaItemId);

        Set<String> result = new HashSet<String>();
        // An empty-string entry is seeded before any URI is added, so the result is never empty
        // and its size counts that entry too.
        result.add(""); //$NON-NLS-1$

        IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaItemId), null);

        BaseDeliverableQueryModel.DeliverableQueryModel deliverableQueryModel = BaseDeliverableQueryModel.DeliverableQueryModel.ROOT;
        BaseAuditableLinkQueryModel.AuditableLinkQueryModel linksQueryModel = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
        IPredicate deliverablePredicate = deliverableQueryModel.projectArea()._eq(projectArea);
        //select all the links that origin to deliverable in the projectArea
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(linksQueryModel);
        // A link qualifies when a deliverable in the project area has the item id that the link's
        // source reference points to.
        IPredicate linkTypePredicate = linksQueryModel._exists(deliverableQueryModel,
                linksQueryModel.sourceRef().referencedItem().itemId(),
                deliverableQueryModel.itemId(), 
                deliverablePredicate);
        linkTypePredicate = linkTypePredicate._and(linksQueryModel.name()._eq("com.ibm.team.workitem.linktype.contributesToConfiguration")); //$NON-NLS-1$
        query.filter(linkTypePredicate);
        query.distinct();

        final int batchSize = 512;

        IItemQueryPage queryPage =
                (IItemQueryPage) getAuditableServer().queryItems(query, IQueryService.EMPTY_PARAMETERS, batchSize, null);
        List<IItemHandle> linkHandles = new ArrayList<IItemHandle>();
        // Same 512-per-page loop as in getDeliverablesForConfiguration, gathering all matching
        // link handles before any link is fetched.
        while (true) {
            linkHandles.addAll(queryPage.getItemHandles());
            if (queryPage.hasNext()) {
                queryPage =
                        (IItemQueryPage) getAuditableServer().fetchPage(queryPage.getToken(), queryPage.getNextStartPosition(), batchSize, null);
            } else {
                break;
            }
        }
        IRepositoryItemService repoItemService = getRepoItemService();
        // Each link is fetched individually with the complete profile, so this costs one
        // repository call per link.
        for(IItemHandle linkHandle : linkHandles){
            ILink link = (ILink)repoItemService.fetchItem(linkHandle, IRepositoryItemService.COMPLETE);
            // URIs shared by several links appear once, since the result is a set.
            String linkValue = link.getTargetRef().createURI().toString();
            if (linkValue!=null)
                result.add(linkValue);
        }
        if (fgLogger.isDebugEnabled()) {
            String details = "";		 //$NON-NLS-1$
            // The logged count includes the seeded empty-string entry.
            details+="Global configurations count: "+result.size()+" - ";
            for (String item : result) {
                details = details + "[" + item.toString() + "]";		 //$NON-NLS-1$//NON-NLS-2$//$NON-NLS-3$
            }
            fgLogger.debug("WorkItemServer#getConfigurationMangementUris(String): " //$NON-NLS-1$
                    + details);
        }

        return result;
    }

    /**
     * Returns null for a null or empty id instead of failing, so callers may pass the resulting
     * null handle on.
     */
    private IItemHandle getItemHandle(IItemType itemType, String uuidValue) {
        if (uuidValue == null || uuidValue.length() == 0)
            return null;
        UUID itemId = UUID.valueOf(uuidValue);
        return itemType.createItemHandle(itemId, null);
    }
    
    private ILinkServiceLibrary getLinkServiceLibrary(){
        // Looked up anew on each call through the link service.
        return (ILinkServiceLibrary)getService(ILinkService.class).getServiceLibrary(ILinkServiceLibrary.class);
    }
    
    @Override
	public void renameCategory(ICategoryHandle category, String name, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// The category is resolved only to learn its project area, which selects the category tree
		// to edit.
		IProjectAreaHandle projectArea = ((ICategory) getAuditableCommon().resolveAuditable(category,
																ICategory.SMALL_PROFILE, monitor)).getProjectArea();
		// Loads the whole category tree of the project area; the rename is done on that tree and
		// persisted by the save below.
		CategoriesManager manager = CategoriesManager.createInstance(getAuditableCommon(), projectArea, monitor);
		CategoryTreeNode node = manager.findNode(category);
		// A category not found in its own project area's tree fails this assertion before anything
		// is changed.
		Assert.isNotNull(node);
		node.renameTo(name);
		manager.save(monitor);
	}

    @Override
    public ICategoryHandle findCategory(String name) throws TeamRepositoryException {
        // Searches categories by name across what the query returns, without a project area
        // filter.
        QueryIterator<ICategoryHandle> iter = WorkItemQueries.categoryByName(getAuditableServer(), name);

        try {
            // When several categories share the name, only the first one the iterator yields is
            // returned.
            if (! iter.hasNext(null)) return null;

            ICategoryHandle handle = iter.next(null);
            return handle;

        } finally {
            // The iterator is closed on every path, including the early null return and any
            // exception.
            iter.close();
        }
    }

    @Override
	public ICategoryHandle findCategoryById(IProjectAreaHandle projectArea, CategoryId identifier)
							throws TeamRepositoryException {
		// Delegates with no progress monitor.
		return findCategoryById2(projectArea, identifier, null);
	}


    public IIteration saveInterval(IIteration interval, IProgressMonitor monitor) throws TeamRepositoryException {
        // Iterations are saved as process items through the auditable common object, and the saved
        // copy is returned.
        return (IIteration) getAuditableCommon().saveProcessItem(interval, monitor);
    }

    public IAuditableServer getAuditableServer() {
        // Relies on the auditable common object being an IAuditableServer; any other
        // implementation would make this cast throw ClassCastException.
        return (IAuditableServer) getAuditableCommon();
    }

    public void synchronizeConfiguration(IProcessAreaHandle processArea, IProgressMonitor monitor) throws TeamRepositoryException {
        
        // Only project areas are synchronized; any other process area handle is ignored without
        // error.
        if(processArea instanceof IProjectAreaHandle) {
            IProjectAreaHandle projectArea = (IProjectAreaHandle) processArea;
            // Work item types are updated first, then the predefined queries, then the e-tag
            // service is notified; updateWorkItemTypes also notifies, so the notification is sent
            // twice for a project area.
            updateWorkItemTypes(projectArea,monitor);
            PredefinedQueryRegistry.synchronizeQueries(getAuditableServer(), projectArea, monitor);
            notifyProjectConfigurationChanged(projectArea);
        }
    }

    public void notifyProjectConfigurationChanged(IProjectAreaHandle projectAreaHandle) {
        IProjectConfigurationETagService etagService = getServiceContext().getService(IProjectConfigurationETagService.class);
        // Tells the e-tag service that this one project area's configuration changed.
        etagService.projectAreasChanged(new IProjectAreaHandle[] {projectAreaHandle});
    }
    
    /**
     * Clear all the configuration caches
     * @param projectArea the project area to clear the configuration for
     * @throws TeamRepositoryException
     */
    public void clearConfigurationCaches(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        // Clears the inherited caches first and then the link detector cache kept for this project
        // area.
        super.clearConfigurationCaches(projectArea);
        ServerLinkDetectorHelper.getInstance(getAuditableCommon()).clearCache(projectArea);
    }    
    
    /**
     * Invalidate any dyna cache entries associated with a work item
     * @throws TeamRepositoryException
     */
    public void invalidateDynaCacheEntries(IWorkItem workItem) throws TeamRepositoryException {
    	// Delegates to the shared cache manager, passing this server so it can act on the work
    	// item.
    	DynaCacheManager.getInstance().invalidateDynaCacheEntries(this, workItem);
    }
    
    /**
     * Force update of the work item types of the project area
     * @param monitor the progress monitor
     * @throws TeamRepositoryException
     */
    public void updateWorkItemTypes(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        // Types are updated before the e-tag notification so the notification follows the changed
        // state.
        getWorkItemTypeManager().updateWorkItemTypes(projectArea,monitor);
        notifyProjectConfigurationChanged(projectArea);   // notify e-tag service of configuration change
    }

    /**
     * Saves the given parameters through the work item repository service.
     */
    protected MultiSaveResultDTO save(String operationName, MultiSaveParameterDTO multiSaveParameter, IProgressMonitor monitor) throws TeamRepositoryException{
    	// Performs the single repository call for saveWorkItems; the result carries the per-item
    	// states and the overall status.
    	IWorkItemRepositoryService workItemService = getService(IWorkItemRepositoryService.class);
    	return workItemService.save(multiSaveParameter);
    }

    @Override
    public <T> T getService(Class<T> serviceInterface) {
        // Every service used in this class is obtained through the auditable server, including the
        // one in the constructor path only through getServiceContext.
        return getAuditableServer().getService(serviceInterface);
    }
    
    public UUID saveWorkItemAsDraft(IWorkItem workItem, IWorkItemReferences references) throws TeamRepositoryException
	{
		// Builds the link set the draft should keep: original links plus created ones, minus
		// deleted ones.
		Set<ILink> links = new ItemHandleAwareHashSet();
		if (references != null)
		{
			WorkItemReferences refs = (WorkItemReferences) references;
			links.addAll(refs.getOriginalLinks());
			links.addAll(refs.getCreatedLinks());
			// Removal runs after both additions, so a link that is both created and deleted is
			// left out of the draft.
			links.removeAll(refs.getDeletedLinks());
		}
		// The draft bundles the work item with its effective links so both can be restored
		// together by loadDraftWorkItem.
		DraftWorkItem draftWorkItem = DraftFactory.eINSTANCE.createDraftWorkItem();
		draftWorkItem.setWorkItem(workItem);
		draftWorkItem.getAuditableLinks().addAll(links);

		IContentService contentService = getService(IContentService.class);
		ByteArrayOutputStream contentOut = new ByteArrayOutputStream();
		// The same migration marshaller type is used by loadDraftWorkItem, which is what lets a
		// stored draft be read back.
		Marshaller marshaller = MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.MIGRATION_LITERAL);
		byte[] contentData;
		try
		{
			marshaller.marshalObjectToOutputStream(draftWorkItem, contentOut);
			// The whole draft is held in memory as bytes so its hash and length can be computed
			// before storing.
			contentData = contentOut.toByteArray();
			// The hash is computed from a separate stream over the same bytes, leaving a fresh
			// stream for the store call.
			HashCode hashCode = HashCode.createHashCode(new ByteArrayInputStream(contentData));
			// The returned content id serves as the draft id that loadDraftWorkItem expects.
			return contentService.storeContent3("application/unknown", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, new ByteArrayInputStream(contentData), contentData.length, null, hashCode).getContentId(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (MarshallingException marshallingException)
		{
			// Marshalling and I/O failures are both reported as TeamRepositoryException wrapping
			// the original cause.
			throw new TeamRepositoryException(marshallingException);
		}
		catch (IOException ioException)
		{
			throw new TeamRepositoryException(ioException);
		}
		finally
		{
			// Closes the buffer on every path, with failures during close ignored.
			StreamUtils.silentClose(contentOut);
			contentOut = null;
		}
    }

    /**
     * The references array is an out parameter: the caller must pass an array of length at least
     * one, and element 0 receives the draft's references.
     */
    public IWorkItem loadDraftWorkItem(UUID draftId, IWorkItemReferences[] references) throws TeamRepositoryException
	{
		// Rebuilds the content descriptor from the stored metadata, because only the id is known.
		IContent content = getContent(draftId);

		IContentService contentService = getService(IContentService.class);
        ByteArrayOutputStream contentOut = new ByteArrayOutputStream();
        contentService.retrieveContent(content, contentOut);
        // The whole stored draft is read into memory before it is demarshalled.
        byte[] contentData = contentOut.toByteArray();

		Marshaller marshaller = MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.MIGRATION_LITERAL);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(contentData);
		try
		{
			// The stored content must be a DraftWorkItem written by saveWorkItemAsDraft; any other
			// object makes the cast throw ClassCastException.
			DraftWorkItem draftWorkItem = (DraftWorkItem) marshaller.demarshalInputStreamToObject(inputStream);
			IWorkItem workItem = draftWorkItem.getWorkItem();
			// References are built from the draft's stored links, not from the repository, so they
			// reflect the links as saved in the draft.
			references[0] = new WorkItemReferences(workItem, draftWorkItem.getAuditableLinks());
			return workItem;
		}
		catch (MarshallingException marshallingException)
		{
			throw new TeamRepositoryException(marshallingException);
		}
		finally
		{
			// Closes the input stream whether demarshalling succeeds or fails.
			StreamUtils.silentClose(inputStream);
		}
	}

	/**
	 * Builds a Content descriptor from the metadata the team content service reports for the given
	 * id.
	 */
	private IContent getContent(UUID contentId) throws TeamRepositoryException {
		Content content = RepositoryFactory.eINSTANCE.createContent();
		TeamContent teamContent = null;

		ITeamContentService teamContentService = getService(ITeamContentService.class);
		
		try {
			teamContent = teamContentService.get(contentId.getUuidValue());
		} catch (IOException exception) {
			// A repository exception wrapped inside the IOException is rethrown as is; any other
			// I/O failure is wrapped.
			if (exception.getCause() instanceof TeamRepositoryException) {
				throw (TeamRepositoryException) exception.getCause();
			}
			throw new TeamRepositoryException(exception);
		}

		content.setContentId(contentId);
		content.setCharacterEncoding(teamContent.getCharacterEncoding());
		// Encoding, checksum, size and media type are copied so the content service can retrieve
		// the stored bytes.
		content.setChecksum(teamContent.getContentHashCode().getValue());
		content.setContentLength(teamContent.getSize());
		content.setContentType(teamContent.getMediaType());
		
		return content;
	}
	
	public boolean verifySignature(String userId, String signature) throws TeamRepositoryException {
        ISignatureVerificationService service = getService(ISignatureVerificationService.class);
        // With no signature verification service available, every signature is reported as not
        // verified.
        if (service == null)
            return false;
        return service.verifySignature(userId, signature);
	}

    @Override
    public void deleteAttachment(IAttachmentHandle attachment, IProgressMonitor monitor) throws TeamRepositoryException {
        // A null attachment is ignored silently.
        if (attachment != null) {
            deleteAttachments(Collections.singletonList(attachment), monitor);
        }
    }

    public void deleteAttachments(List<IAttachmentHandle> attachments, IProgressMonitor monitor) throws TeamRepositoryException {
        // Null or empty lists are a no-op, so no service call is made.
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        IWorkItemRepositoryService workItemService = getService(IWorkItemRepositoryService.class);
        workItemService.deleteAttachments(attachments.toArray(new IAttachmentHandle[attachments.size()]));
    }

	public URL resolveURL(URL url, IProgressMonitor monitor) throws TeamRepositoryException {
		try {
			// Image content service URLs are returned unchanged; all others are rebased against
			// the repository URI of the current request.
			if (ResourceLocation.isImageContentServiceURL(url)) return url;
			// A URL that cannot be converted to a URI raises URISyntaxException, which is wrapped
			// below.
			return ResourceLocation.getRemoteResourceURL(url.toURI(), getAuditableServer().getRequestRepositoryURI());
		}
        catch (MalformedURLException e) {
            throw new TeamRepositoryException(e);
        }
		catch (URISyntaxException e) {
            throw new TeamRepositoryException(e);
		}
	}

	public IJPIMappingService getJPIMappingService() {
		return getService(IJPIMappingService.class);
	}

    public IDataConnector getDataConnector(String connectorId) {
        // Looks up the connector in the shared registry; the result for an unknown id depends on
        // the registry.
        return DataConnectorRegistry.getInstance().getConnector(connectorId);
    }
    
    public IAttributeValueLabelProvider createLabelProvider(final IAttribute attribute, final IWorkflowInfo workflowInfo) {
        return new IAttributeValueLabelProvider() {
            // One server label provider is created per returned provider, with the default
            // localization context, and reused for every getText call.
            private final IServerLabelProvider fLabelProvider = AttributeServerLabelProviderFactory.createLabelProviderWithLocalizationContext(attribute, workflowInfo, LocalizationContext.getDefault(), WorkItemServer.this);

            @Override
            public String getText(Object element, IProgressMonitor monitor) {
                // Null and empty-string values are returned as they are without calling the
                // delegate; the progress monitor is not used.
                return element == null || "".equals(element) ? (String) element : fLabelProvider.getText(element);  //$NON-NLS-1$
            }
        };

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IProjectConfiguration getProjectConfiguration(IProjectAreaHandle projectArea) {
        // Fast path: an existing configuration is returned without creating anything.
        IProjectConfiguration configuration = fConfigurations.get(projectArea.getItemId());
        if (configuration == null) {
            // When two threads miss together, both build a ProjectConfiguration but putIfAbsent
            // stores only one; the loser receives the stored one and its own instance is
            // discarded.
            configuration = fConfigurations.putIfAbsent(projectArea.getItemId(), new ProjectConfiguration(projectArea, this));
            // A null result from putIfAbsent means this thread's instance was stored, so it is
            // read back from the map.
            if (configuration == null) {
                configuration = fConfigurations.get(projectArea.getItemId());
            }
        }
        return configuration;
    }

    public IRepositoryItemService getRepoItemService() {
        // Looked up on each call through getService.
        return getService(IRepositoryItemService.class);
    }
    
    @Override
	public ILinkConfigurationContext createLinkConfigurationContext(
			Map<String, String> oslcMappings) {
		// Each call returns a new context over the given mappings, bound to this server.
		return new LinkConfigurationContext(oslcMappings, this);
	}

	public boolean hasOSLCLinkTypeMappings(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		// Answered by the work item configuration held in the base class.
		return getWorkItemConfiguration().hasOSLCLinkTypeMappings(projectArea);
	}

	@Override
	public void internalClearConfigurationCaches(IProjectAreaHandle projectArea) {
		// Clears the inherited caches first, then invalidates dyna cache entries held for this
		// project area.
		super.internalClearConfigurationCaches(projectArea);
		DynaCacheManager.getInstance().invalidateDynaCacheEntries(this, projectArea);
	}
}
