/*
 * Compares the items of a project area with those of its previous state and emits creation,
 * modification and deletion change events through abstract hooks that subclasses implement.
 * generateChangeEvents builds both item lists with populateItems, pairs each current item with a
 * previous one through findPreviousItem, and reports every previous item left unpaired as deleted.
 * A helper reads the compiled process specification stored in a process container's data and
 * returns the configuration data element with a given id. Peer services are obtained on each call
 * through getService.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.DataElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.IWorkItemProcessChangeEventService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractProjectItemChangeEventGenerator extends AbstractService implements IProjectItemChangeEventGenerator {

	public void generateChangeEvents(IProjectArea currentProjectArea, IProjectArea previousProjectArea) throws TeamRepositoryException {
		List<? extends Object> currentItems = populateItems(currentProjectArea);
		// With no previous project area the previous list stays empty, so every current item
		// yields a creation event and no deletion events follow.
		List<? extends Object> previousItems = new ArrayList<Object>();
		if (previousProjectArea != null) {
			previousItems = populateItems(previousProjectArea);
		}
		// Working set of candidates for deletion; each previous item that gets paired is removed,
		// so only unpaired ones remain after the loop. Entries that are equal collapse into one.
		Set<Object> deleteItems = new HashSet<Object>();
		deleteItems.addAll(previousItems);
		
		for (Object item : currentItems) {
			Object prev = findPreviousItem(previousItems, item);
			if (prev == null) {
				generateCreationChangeEvent(item, currentProjectArea);
			} else {
				if (! isSame(item, prev)) {
					// The modify hook is passed the previous item, not the current one. Example:
					// previous {A, B} and current {A2, C}, where A2 pairs with A but is not the
					// same, gives a creation for C, a modification for A and a deletion for B.
					generateModifyChangeEvent(prev, currentProjectArea);
				}
				deleteItems.remove(prev);
			}
		}
		
		// Deletions are emitted only after all creations and modifications, and in HashSet
		// iteration order, which is not fixed.
		for (Object deleted : deleteItems) {
			generateDeletionChangeEvent(deleted, currentProjectArea);
		}
	}
	
	protected abstract boolean isSame(Object current, Object previous) throws TeamRepositoryException;
	protected abstract Object findPreviousItem(Collection<? extends Object> previousItems, Object current);
	protected abstract List<? extends Object> populateItems(IProjectArea projectArea) throws TeamRepositoryException;
	protected abstract void generateCreationChangeEvent(Object item, IProjectAreaHandle projectArea) throws TeamRepositoryException;
	protected abstract void generateDeletionChangeEvent(Object item, IProjectAreaHandle projectArea) throws TeamRepositoryException;
	protected abstract void generateModifyChangeEvent(Object item, IProjectAreaHandle projectArea) throws TeamRepositoryException;
	
	protected ConfigurationDataElement getProjectConfigurationData(IProcessContainer processDefinition, String configurationIdentifier, IProgressMonitor monitor) throws TeamRepositoryException {
		// Returns null when the container has no compiled process data under this key.
		IContent item = (IContent) processDefinition.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
		if (item == null) {
			return null;
		}

		ProcessSpecificationModel specModel = new ProcessSpecificationModel();
		IContentService contentService = getContentService();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole content is buffered in memory, then decoded with the content's own character
		// encoding.
		contentService.retrieveContent(item, baos);
		try {
			// initialize reports failure by returning an exception rather than throwing it; only
			// its message is carried into the IllegalArgumentException.
			Exception ex = specModel.initialize(new String(baos.toByteArray(),
					item.getCharacterEncoding()));
			if (ex != null) {
				throw new IllegalArgumentException(ex.getMessage());
			}
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}

    	ProjectConfigurationElement projectConfigurationElement = specModel.getProjectConfiguration();
    	if (projectConfigurationElement != null) {
    		DataElement projectConfigurationData = projectConfigurationElement.getData();
    		if (projectConfigurationData != null) {
    			ConfigurationDataElement[] configurationData = projectConfigurationData.getConfigurationData();
    			// Returns the first configuration data element whose id equals the requested
    			// identifier; null when there is no project configuration, no data or no match.
    			for (int i=0; i<configurationData.length; i++) {
    				ConfigurationDataElement element = configurationData[i];
    				if (element.getId().equals(configurationIdentifier)) {
    					return element;
    				}
    			}
    		}
    	}
		return null;
	}
	
	protected IInternalWorkItemServer getWorkItemServer() {
		return (IInternalWorkItemServer)getService(IInternalWorkItemServer.class);
	}
	
	protected IRepositoryItemService getItemService() {
		return (IRepositoryItemService)getService(IRepositoryItemService.class);
	}
	
	protected IWorkItemProcessChangeEventService getChangeEventService() {
		return (IWorkItemProcessChangeEventService)getService(IWorkItemProcessChangeEventService.class);
	}
	
	protected IContentService getContentService() {
		return (IContentService)getService(IContentService.class);
	}

}
