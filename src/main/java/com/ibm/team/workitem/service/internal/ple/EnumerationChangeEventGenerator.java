/*
 * Turns enumerations found in a project area's process configuration into saved change events. The
 * overridden hooks read the current enumerations from the enumerations configuration data, pair a
 * current enumeration with a previous one by identifier, decide whether the two are the same, and
 * build creation, deletion or modification events. Each event records the project area as context
 * and process area, a category naming the kind of change, the enumeration identifier as a string
 * extension, and the current time as its modified time before it is saved.
 */
package com.ibm.team.workitem.service.internal.ple;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.service.internal.AbstractProjectItemChangeEventGenerator;
import com.ibm.team.workitem.service.internal.oslc.util.EnumerationUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EnumerationChangeEventGenerator extends
		AbstractProjectItemChangeEventGenerator {
	
	 @Override
	protected boolean isSame(final Object currentItem, final Object previousItem) {
	    // Both items are cast to Enumeration, so any other object type fails here; false is passed
	    // through as given to the comparison.
	    return EnumerationUtil.isSameEnumeration((Enumeration) currentItem, (Enumeration) previousItem, false);
	 }

	@Override
	protected List<? extends Object> populateItems(final IProjectArea projectArea) throws TeamRepositoryException {
		// Stays empty when the configuration data is missing or is not a ConfigurationDataElement.
		List<Object> enumerations = new ArrayList<Object>();
		IProcessConfigurationData currentData =  getProjectConfigurationData(projectArea,
                "com.ibm.team.workitem.configuration.enumerations", null);
		if (currentData instanceof ConfigurationDataElement){
			enumerations.addAll(EnumerationUtil.findEnumerations(projectArea, (ConfigurationDataElement) currentData));
		}
		return enumerations;
	}

	@Override
	protected void generateCreationChangeEvent(final Object item, final IProjectAreaHandle projectAreaHandle)
			throws TeamRepositoryException {
		Enumeration enumeration = (Enumeration) item;
    	IChangeEvent changeEvent = (IChangeEvent)IChangeEvent.ITEM_TYPE.createItem();
    	changeEvent.setContextId(projectAreaHandle.getItemId());
    	changeEvent.setProcessArea(projectAreaHandle);
    	changeEvent.setCategory("com.ibm.team.feeds.workItem.enumerationCreate");
    	changeEvent.setStringExtension("enumeration_id", enumeration.getIdentifier());
        // The modified time is the moment the event is built, not when the enumeration itself
        // changed.
        getWorkItemServer().setChangeEventModifiedTimeForTRS(changeEvent, new Timestamp(System.currentTimeMillis()));
    	getChangeEventService().save(changeEvent);
	}

	@Override
	protected void generateDeletionChangeEvent(final Object item, final IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
		Enumeration enumeration = (Enumeration) item;
    	IChangeEvent changeEvent = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
    	changeEvent.setContextId(projectAreaHandle.getItemId());
    	changeEvent.setProcessArea(projectAreaHandle);
    	// Differs from the creation event only in this category string.
    	changeEvent.setCategory("com.ibm.team.feeds.workItem.enumerationDelete");
    	changeEvent.setStringExtension("enumeration_id", enumeration.getIdentifier());
        getWorkItemServer().setChangeEventModifiedTimeForTRS(changeEvent, new Timestamp(System.currentTimeMillis()));
    	getChangeEventService().save(changeEvent);
	}
	
	@Override
	protected void generateModifyChangeEvent(final Object item, final IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
		Enumeration enumeration = (Enumeration)item;
		IChangeEvent changeEvent = (IChangeEvent)IChangeEvent.ITEM_TYPE.createItem();
		changeEvent.setContextId(projectAreaHandle.getItemId());
		changeEvent.setProcessArea(projectAreaHandle);
		// Same fields as the other two events, with the change category.
		changeEvent.setCategory("com.ibm.team.feeds.workItem.enumerationChange");			
		changeEvent.setStringExtension("enumeration_id", enumeration.getIdentifier());
		getWorkItemServer().setChangeEventModifiedTimeForTRS(changeEvent, new Timestamp(System.currentTimeMillis()));
		getChangeEventService().save(changeEvent);
	}
	

	@Override
	protected Object findPreviousItem(final Collection<? extends Object> previousItems, final Object currentItem) {
		// Pairing is by identifier only, so a renamed identifier is not matched to its previous
		// enumeration.
		return EnumerationUtil.findEnumeration((Collection<? extends Enumeration>) previousItems, ((Enumeration) currentItem).getIdentifier());
	}
}
