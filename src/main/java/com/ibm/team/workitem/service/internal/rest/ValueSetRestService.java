/*
 * Answers requests for the allowed values of a work item attribute. postGetValueSet may build a
 * work item context: an existing item by item id, or a new unsaved one of a given type. It
 * overlays client-supplied attribute values onto a working copy. It then asks the attribute's
 * value-set provider for values, using the filtered form when the provider supports it. Each value
 * is converted to a UIItemDTO, and the list is returned with a status in a ValueSetDTO, where
 * repository errors become a failure status instead of an exception.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.serialize.StackUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.attributeValueProviders.AttributeValueProviderRegistry;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IFilteredValueSetProvider;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IProviderConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IValueSetProvider;
import com.ibm.team.workitem.common.internal.query.rest.dto.StatusDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.rest.IValueSetRestService;
import com.ibm.team.workitem.common.internal.valueset.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.valueset.rest.dto.ValueSetDTO;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

public class ValueSetRestService extends AbstractService implements IValueSetRestService {

	

	/**
	 * Passes the parameters straight to the POST variant, so both request forms produce the same
	 * result.
	 */
	public ValueSetDTO getValueSet(ParametersGetValueSet parameters) throws TeamRepositoryException {
		return postGetValueSet(parameters);
	}

	public ValueSetDTO postGetValueSet(ParametersPostGetValueSet parameters) throws TeamRepositoryException {
		ValueSetDTO result = RestFactory.eINSTANCE.createValueSetDTO();
		StatusDTO status = null;
		try {
			IWorkItem workItem = null;
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, parameters.projectAreaItemId);
			// With neither item id nor type id, no work item is built and the value set is
			// computed against a null work item. The newWorkItem flag is true exactly when no item
			// id is given, so a type id alone creates a fresh, unsaved work item in the project
			// area.
			if(parameters.itemId != null || parameters.typeId != null) {
			    // Attribute substitutions are applied to a working copy, so the resolved item
			    // itself is not modified.
			    workItem = (IWorkItem)getWorkItem(parameters.itemId, null, !RestUtils.isParameterSet(parameters.itemId), parameters.projectAreaItemId, parameters.typeId, parameters.categoryItemId, parameters.intervalItemId).getWorkingCopy();
			    substitueProvidedAttributes(workItem, parameters.attributeIdentifiers, parameters.attributeValues);
            }
            IAttribute attribute = getWorkItemServer().findAttribute(projectAreaHandle, parameters.attributeId, null);
            Object[] values = getValueSet(attribute, workItem, parameters.filter, null);
            List<UIItemDTO> valueSet = new ArrayList<UIItemDTO>(values.length);
            IDTOConversionService converter =(IDTOConversionService) getService(IDTOConversionService.class);
            for(Object literal : values) {
                final UIItemDTO uiItem = (UIItemDTO)converter.convertGeneric(literal, false);
                valueSet.add(uiItem);
            }
            result.getValueSet().addAll(valueSet);
		} catch(TeamRepositoryException e) {
			status = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createStatusDTO();
			// Severity 4 marks failure here, while a successful call gets severity 0 below.
			status.setSeverity(4);
			status.setMessage(e.getMessage());
			List<String> details = status.getDetails();
			// Depending on the StackUtil setting, details receive either the full trace of the
			// exception and of each cause in its chain, or a single formatted line without trace.
			// In the full form, each cause is introduced by a "Caused by:" line with its class
			// name, followed by its message.
			if (!StackUtil.shouldAvoidSerializingExceptions()) {
				// write stack trace
				StackTraceElement[] stackTrace = e.getStackTrace();
				for (StackTraceElement stackElem : stackTrace) {
					details.add(stackElem.toString());
				}
				Throwable cause = e.getCause();
				while (cause != null) {
					details.add("Caused by:" + cause.getClass().getName()); //$NON-NLS-1$
					details.add(cause.getMessage());

					StackTraceElement[] causedStackTrace = cause.getStackTrace();
					for (StackTraceElement stackElem : causedStackTrace) {
						details.add(stackElem.toString());
					}
					cause = cause.getCause();
				}
			} else {
				// just write the exception without the stack trace
				details.add(StackUtil.formatNoStackTrace(e, LogFactory.getLog("com.ibm.team.workitem.service"), null)); //$NON-NLS-1$
			}
		}
		// Status is still null only when no exception occurred, so every result carries a status.
		if(status == null) {
			status = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createStatusDTO();
			status.setSeverity(0);
		}
		result.setStatus(status);
		return result;
	}

	/**
	 * Resolves the work item in this order: item id first; otherwise a numeric id; otherwise a new
	 * work item when newWorkItem is true, which then requires a project area id. Category and
	 * iteration are applied only to new work items. postGetValueSet always passes a null id, so
	 * the numeric branch is not reached from it.
	 */
	private IWorkItem getWorkItem(String itemId, String id, boolean newWorkItem, String projectAreaItemId, String typeId, String categoryItemId, String intervalItemId) throws TeamRepositoryException {
		IWorkItem workItem = null;
		IProjectAreaHandle projectAreaHandle = null;
		if (RestUtils.isParameterSet(itemId)) {
			IWorkItemHandle handle = (IWorkItemHandle) getItemHandle(IWorkItem.ITEM_TYPE, itemId);
		        workItem = (IWorkItem)getAuditableServer().resolveAuditable(handle, IWorkItem.FULL_PROFILE, null);
		} else {
		    if (RestUtils.isParameterSet(id)) {
				try {
					// For example "42" looks up work item 42, while "0", "-3" or "abc" leave the
					// result null.
					int localId = Integer.parseInt(id);
					if (localId > 0) {
						workItem = getWorkItemServer().findWorkItemById(localId, IWorkItem.FULL_PROFILE, null);
					}
				} catch (NumberFormatException e) {
					// just ignore the id parm
				}
		    } else {
			if (!newWorkItem) {
				throw new IllegalArgumentException("Must specify at least one of the following parms: 'itemId', 'id', or 'newWorkItem'"); //$NON-NLS-1$
			}
			if (!RestUtils.isParameterSet(projectAreaItemId)) {
				throw new IllegalArgumentException("If requesting a new work item, must set 'projectAreaItemId'"); //$NON-NLS-1$
			} 
			    projectAreaHandle = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, projectAreaItemId);
			    workItem = createWorkItem(projectAreaHandle, RestUtils.isParameterSet(typeId) ? typeId : null);
		     }
	    }
	    if (newWorkItem && workItem != null) {
		if (RestUtils.isParameterSet(categoryItemId)) {
			ICategoryHandle categoryHandle = (ICategoryHandle) getItemHandle(ICategory.ITEM_TYPE, categoryItemId);
			workItem.setCategory(categoryHandle);
		}
		if (RestUtils.isParameterSet(intervalItemId)) {
                        IIterationHandle intervalHandle= (IIterationHandle) getItemHandle(IIteration.ITEM_TYPE, intervalItemId);
			workItem.setTarget(intervalHandle);
		}		
	    }
	    return workItem;

       }

	/**
	 * Uses the requested type when the id is given and found; otherwise it takes the first type of
	 * the project area, and the assertion fails when the project area defines no types.
	 */
	private IWorkItem createWorkItem(IProjectAreaHandle projectAreaHandle, String typeIdentifier) throws TeamRepositoryException {
		IWorkItemServer workItemServer = getWorkItemServer();
		IWorkItemType workItemType = null;
		if (typeIdentifier != null) {
			workItemType = workItemServer.findWorkItemType(projectAreaHandle, typeIdentifier, null);
		}
		if(workItemType == null) {
			List<IWorkItemType> workItemTypes = workItemServer.findWorkItemTypes(projectAreaHandle, null);
			Assert.isTrue(!workItemTypes.isEmpty());
			workItemType = workItemTypes.get(0);
		}
		return workItemServer.createWorkItem2(workItemType);
	}
    	 private IWorkItemServer getWorkItemServer()
		{
			return (IWorkItemServer) getService(IWorkItemServer.class);
		}
	private IAuditableServer getAuditableServer() {
	    return getWorkItemServer().getAuditableServer();
	}

	/**
	 * A null or empty id gives a null handle instead of an error, which callers such as the
	 * project area lookup pass on.
	 */
	private IItemHandle getItemHandle(IItemType itemType, String uuidValue) {
		if (uuidValue == null || uuidValue.length() == 0) {
			return null;
		}
		UUID itemId = UUID.valueOf(uuidValue);
		return itemType.createItemHandle(itemId, null);
	}

	/**
	 * Identifiers and values are paired by index and must have equal length. Identifiers with no
	 * matching AttributeCommand are skipped. Values are interpreted with the client's first
	 * locale. Null or empty arrays change nothing.
	 */
	private void substitueProvidedAttributes(IWorkItem workItem, String[] attributeIdentifiers, String[] attributeValues) throws TeamRepositoryException {
		if(attributeIdentifiers != null && attributeValues != null && attributeIdentifiers.length > 0) {
			Assert.isTrue(attributeIdentifiers.length == attributeValues.length);
			AttributeCommand.AttributeCommands commands = new AttributeCommand.AttributeCommands(getWorkItemServer(), (Locale) getClientLocales().nextElement(), false, false);
			for (int i=0; i<attributeIdentifiers.length; i++) {
				String attributeId = attributeIdentifiers[i];
				String stringValue = attributeValues[i];
				AttributeCommand command = commands.getAttributeCommand(workItem.getProjectArea(), attributeId.toString());
				if (command != null) {
					command.modify(workItem, stringValue);
				}
			}
		}
	}

	/**
	 * Uses the filtered value set when the attribute's provider supports filtering and the
	 * attribute's own value set otherwise. A null attribute or a null result gives an empty array,
	 * so the caller can always size its list from values.length.
	 */
	private Object[] getValueSet(IAttribute attribute, IWorkItem workItem, String filter, IProgressMonitor monitor) throws TeamRepositoryException {
		Object[] values = new Object[0];
		if (attribute != null) {
	    		IWorkItemCommon workItemCommon= (IWorkItemCommon)getAuditableServer().getPeer(IWorkItemCommon.class);
			IProviderConfiguration providerConfiguration = workItemCommon.getProviderConfiguration(attribute, monitor);	
			IConfiguration configuration = providerConfiguration != null ? providerConfiguration.getValueSetProvider() : null;
			IValueSetProvider<?> provider = AttributeValueProviderRegistry.getInstance().getValueSetProvider(configuration, attribute, false);
			if(provider instanceof IFilteredValueSetProvider) {
				values = ((IFilteredValueSetProvider)provider).getFilteredValueSet(attribute, workItem, workItemCommon, configuration, filter, monitor).toArray();
			} else { // preserve existing behaviour if filter is specified but provider doesn't support it
				values = attribute.getValueSet(getAuditableServer(), workItem, monitor);
			}
			if (values == null) {
				values = new Object[0];
			}
		}
		return values;
	}
}
