package com.ibm.team.workitem.service.internal.ple;

import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.service.listener.IProjectAreaChangeListener;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.IInternalWorkItemServer;
import com.ibm.team.workitem.service.internal.Messages;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * This class listens for changed Link Type Mappings and generates a change event
 * so that the affected work items are indexed appropriately.
 * 
 */
public class LinkTypeMappingChangeEventGenerator extends AbstractService implements IProjectAreaChangeListener {
	
	/**
	 * A failure for one project area is logged and does not stop the remaining project areas from
	 * being processed.
	 */
	public void projectAreasChanged(IProjectAreaHandle[] projectAreaHandles) throws TeamRepositoryException {
		for (IProjectAreaHandle projectAreaHandle : projectAreaHandles) {
			try {
				generateChangeEventsForChangedLinkTypeMappings(projectAreaHandle);
			} catch (TeamRepositoryException e) {
				WorkItemServicePlugin.getDefault().log(NLS.bind(Messages.getServerString("ProjectAreaChangeListener.SYNC_ERROR"), projectAreaHandle.getItemId().getUuidValue()), e); //$NON-NLS-1$
			}
		}
	}
	
	private void generateChangeEventsForChangedLinkTypeMappings(IProjectAreaHandle projectArea) throws TeamRepositoryException{
		
		// Retrieve the link types mappings for new version of the project area.
		final IProjectArea currentProjectArea = (IProjectArea) getItemService().fetchState(projectArea, null);
		final Map<String, String> currentLinkTypeMappings = getWorkItemServer().getWorkItemConfiguration().getOSLCLinkTypeMappings(getAuditableServer(), currentProjectArea, null);
		
		// If there are no link type mappings, then there is no reason to continue.
		if (currentLinkTypeMappings.isEmpty()){
			return;
		}
		
		// With no predecessor state every current mapping compares against null and so counts as
		// changed.
		Map<String, String> previousLinkTypeMappings = Collections.emptyMap();
		
		// Retrieve the link type mappings for the predecessor version of the project area.
		if (currentProjectArea.getPredecessorState() != null) {
			final IProjectArea previousProjectArea = (IProjectArea) getItemService().fetchState(currentProjectArea.getPredecessorState(), null);
			previousLinkTypeMappings = getWorkItemServer().getWorkItemConfiguration().getOSLCLinkTypeMappings(getAuditableServer(), previousProjectArea, null);
		}
		
		final Set<String> changedLinkTypeMappings = getChangedLinkTypeMappings(currentLinkTypeMappings, previousLinkTypeMappings);
		
		// Check for changes in the relevant link type mappings.
		if (changedLinkTypeMappings.size() > 0) {
			
			// Get all of the work items affected by the configuration change.
			final IItemQueryPage queryPage = getWorkItemsAffectedByLinkTypeMappingChange(projectArea, changedLinkTypeMappings);
			
			generateChangeEvents(projectArea, queryPage);
		}
	}
	
	/*
	 * Comparing the old and new versions of the link type mappings, return the link types
	 * of the current mappings whose mapped attribute differs from the old version.
	 */
	private Set<String> getChangedLinkTypeMappings(Map<String, String> currentlinkTypeMappings, Map<String, String> previousLinkTypeMappings) throws TeamRepositoryException {
		
		final Set<String> changedLinkTypeMappings = new HashSet<String>();
		
		for (String linkType : currentlinkTypeMappings.keySet()){
			
			String currentAttributeId = currentlinkTypeMappings.get(linkType);
			String previousAttributeId = previousLinkTypeMappings.get(linkType);
			
			// A mapping whose current value is null counts as changed only if the previous version
			// had a value; null on both sides is skipped.
			if (currentAttributeId == null && previousAttributeId != null){
				changedLinkTypeMappings.add(linkType);
			} else if (currentAttributeId != null && !currentAttributeId.equals(previousAttributeId)){
				changedLinkTypeMappings.add(linkType);
			}
		}
		
		return changedLinkTypeMappings;
	}
	
	/*
	 * Returns the work items affected by a link type mapping change in query page form.
	 */
	private IItemQueryPage getWorkItemsAffectedByLinkTypeMappingChange(IProjectAreaHandle projectArea, Set<String> changedLinkTypeMappings) throws TeamRepositoryException {
	
		final BaseWorkItemQueryModel.WorkItemQueryModel workItemQueryModel = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
		final BaseAuditableLinkQueryModel.AuditableLinkQueryModel linksQueryModel = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
		
		IPredicate workItemsWithLinkTypePredicate = null;

		for (String changedLinkTypeMapping : changedLinkTypeMappings){
			
			// One exists-predicate per changed link type, joined with OR, selects work items that
			// are the source of at least one link of any changed type.
			final IPredicate linkTypePredicate = linksQueryModel.name()._eq(changedLinkTypeMapping);
			final IPredicate tmpPredicate = workItemQueryModel._exists(linksQueryModel, workItemQueryModel.itemId(), linksQueryModel.sourceRef().referencedItem().itemId(), linkTypePredicate);
			
			if (workItemsWithLinkTypePredicate == null){
				workItemsWithLinkTypePredicate = tmpPredicate;
			} else {
				workItemsWithLinkTypePredicate = workItemsWithLinkTypePredicate._or(tmpPredicate);
			}
		}

		// The set is never empty here, so the combined predicate is non-null when the project area
		// filter is ANDed onto it.
		final IPredicate projectAreaPredicate = workItemQueryModel.projectArea()._eq(projectArea);
		
		final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(workItemQueryModel);
		query.filter(workItemsWithLinkTypePredicate._and(projectAreaPredicate));
		// Distinct keeps a work item with several matching links from yielding more than one
		// change event.
		query.distinct();
		
		// Results are fetched 512 handles at a time; later pages reuse the same size.
		final IItemQueryPage queryPage = getAuditableServer().queryItems(query, IQueryService.EMPTY_PARAMETERS, 512, null);
		
		return queryPage;
	}
	
	/*
	 * For each WorkItem handle in the item query page and its following pages, generate a change event.
	 */
	private void generateChangeEvents(IProjectAreaHandle projectArea, IItemQueryPage queryPage) throws TeamRepositoryException {
		
		// Loops until the last page; each page's handles are fully processed before the next page
		// is fetched.
		while (true) {
			List<IWorkItemHandle> workitems = queryPage.getItemHandles();
			
			for (IWorkItemHandle workitem : workitems) {
				generateChangeEvent(workitem);
			}

			if (queryPage.hasNext()){
				// The next page is requested with the previous page's token and start position, so
				// the query is not re-run.
				queryPage = (IItemQueryPage) getAuditableServer().fetchPage(queryPage.getToken(), queryPage.getNextStartPosition(), 512, null);
				workitems = queryPage.getItemHandles();
			} else {
				return;
			}
		}
	}
	
	/**
	 * Saves one public change event per work item under the link-type-mapping category, so the
	 * item gets indexed again.
	 */
	private void generateChangeEvent(IWorkItemHandle workitem) throws TeamRepositoryException {
		final IChangeEvent changeEvent = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		changeEvent.setItem(workitem);
		changeEvent.setContextId(IContext.PUBLIC);
		changeEvent.setCategory("com.ibm.team.feeds.workItemLinkTypeMappingChanged"); //$NON-NLS-1$

		// Include the current state ID of the WorkItem.
		changeEvent.setStringExtension("predecessor_state_id", workitem.getStateId().getUuidValue());
		// The modified time is the moment the event is built, not the time the work item was last
		// changed.
		getWorkItemServer().setChangeEventModifiedTimeForTRS(changeEvent, new Timestamp(System.currentTimeMillis()));
		getChangeEventService().save(changeEvent);
	}

	private IAuditableServer getAuditableServer() {
		return ((IInternalWorkItemServer)getService(IInternalWorkItemServer.class)).getAuditableServer();
	}

	private IInternalWorkItemServer getWorkItemServer() {			
		return (IInternalWorkItemServer) getService(IInternalWorkItemServer.class);
	}
	
	private IRepositoryItemService getItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}
	
	private IChangeEventService getChangeEventService() {
		return (IChangeEventService) getService(IChangeEventService.class);
	}
}
