/*
 * Reads, creates, updates and deletes work item enumerations stored per project area, and records
 * change events for them. resolveEnumeration and doSave both find an enumeration through
 * queryEnumerationByProjectAreaAndId, matching on project area and identifier. save and update
 * share doSave. save merges into an existing enumeration or creates a new one after a permission
 * check. update requires an existing one and runs the save as an advisable operation through the
 * project area's process. Each delete, and each save that creates or changes content, ends with
 * generateChangeEvent.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.workitem.common.internal.IChangeEventModifiedTimeService;
import com.ibm.team.workitem.common.internal.IEnumerationService;
import com.ibm.team.workitem.common.internal.IWorkItemProcessChangeEventService;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.internal.enumeration.EnumerationHandle;
import com.ibm.team.workitem.common.internal.enumeration.EnumerationPackage;
import com.ibm.team.workitem.common.internal.enumeration.query.BaseEnumerationQueryModel;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.service.internal.oslc.util.EnumerationUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class EnumerationService extends AbstractService implements IEnumerationService {
	
	/**
	 * Operation and action pair that assertCanModifyProjectArea checks for users who are not
	 * project area administrators.
	 */
	private static final String SAVE_PROJECT_OPERATION_ID = "com.ibm.team.process.server.saveProjectArea"; //$NON-NLS-1$
	private static final String MODIFY_SPECIFICATION_ACTION_ID = "modify/specification"; //$NON-NLS-1$

	/**
	 * Fetches the full attribute and its project area, then looks up the enumeration whose
	 * identifier is the attribute's type. Returns null when nothing matches or the found item is
	 * not an Enumeration.
	 */
	public Enumeration resolveEnumeration(IAttributeHandle attribute) throws TeamRepositoryException {
		
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IAttribute attributeItem = (IAttribute) itemService.fetchItem(attribute, IRepositoryItemService.COMPLETE);
		IProjectArea projectArea = (IProjectArea) itemService.fetchItem(attributeItem.getProjectArea(), IRepositoryItemService.COMPLETE);
		
		IItem item = queryEnumerationByProjectAreaAndId(projectArea, attributeItem.getAttributeType());
		if(item instanceof Enumeration){
			return  (Enumeration) item;
		}
		return null;
	}

	/**
	 * Items of any other class returned by the query are dropped, so the array can be shorter than
	 * the query result.
	 */
	public Enumeration[] resolveEnumerations(IProjectAreaHandle projectArea) throws TeamRepositoryException {

		IItem[] items = queryEnumerationsByProjectArea(projectArea);
		List<Enumeration> enumerations = new ArrayList<Enumeration>();
		for (IItem item : items) {
			if (item instanceof Enumeration) {
				enumerations.add((Enumeration) item);
			} 
		}
		return enumerations.toArray(new Enumeration[enumerations.size()]);
	}

	private IItem[] queryEnumerationsByProjectArea(IProjectAreaHandle projectArea)
			throws TeamRepositoryException {

		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
	
		BaseEnumerationQueryModel.EnumerationQueryModel model = BaseEnumerationQueryModel.EnumerationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
	
		IPredicate predicate = model.projectArea()._eq(projectArea);

		query.filter(predicate);
	
		// Only the first page of results, requested with a size of 512, is fetched; no further
		// pages are read.
		IItemQueryPage itemQueryPage = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 512);
		return repositoryItemService.fetchItems(itemQueryPage.handlesAsArray(), null);
	}
	
	private IItem queryEnumerationByProjectAreaAndId(IProjectAreaHandle projectArea, String attributeTypeId)
			throws TeamRepositoryException {
		
	    /*
         * Convert the attribute type to the enumeration id. If the attribute
         * type is an enumeration list then use its contained type.
         */
		String enumerationTypeId = attributeTypeId;
		// For an enumeration list type, the lookup uses its contained type instead of the list
		// type id.
		if (AttributeTypes.isEnumerationListAttributeType(attributeTypeId)) {
			enumerationTypeId = AttributeTypes.getContainedType(attributeTypeId);
		}

		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
	
		BaseEnumerationQueryModel.EnumerationQueryModel model = BaseEnumerationQueryModel.EnumerationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
	
		IPredicate predicate = model.projectArea()._eq(projectArea);
		predicate = predicate._and(model.identifier()._eq(enumerationTypeId));
	
		query.filter(predicate);
	
		IItemQueryPage itemQueryPage = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 512);
		IItem[] items = repositoryItemService.fetchItems(itemQueryPage.handlesAsArray(), IRepositoryItemService.COMPLETE);
		// When several items match, only the first is returned; an empty result yields null.
		if(items.length!=0){
			return items[0];
		} else {
			return null;
		}
		
	}

	/**
	 * Unlike save, this fails with ItemNotFoundException when no enumeration with the same project
	 * area and identifier exists.
	 */
	public void update(Enumeration enumeration) throws TeamRepositoryException {
		doSave(enumeration, true);
	}
	
	public void save(Enumeration enumeration) throws TeamRepositoryException {
		doSave(enumeration, false);
	}
	
	/**
	 * The event carries the enumeration identifier under the enumeration_id extension and is
	 * scoped to the project area through its context id and process area. Its modified time is the
	 * current clock time.
	 */
	private void generateChangeEvent(String enumerationId, IProjectAreaHandle projectAreaHandle, String category) throws TeamRepositoryException  {
		IChangeEvent changeEvent = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		changeEvent.setContextId(projectAreaHandle.getItemId());
		changeEvent.setCategory(category);
		changeEvent.setProcessArea(projectAreaHandle);
		changeEvent.setStringExtension("enumeration_id", enumerationId); //$NON-NLS-1$

		getChangeEventModifiedTimeService().setChangeEventModifiedTime(changeEvent,
				new Timestamp(System.currentTimeMillis()));

		getChangeEventService().save(changeEvent);
	}

	private void doSave(Enumeration enumeration, boolean isUpdate) throws TeamRepositoryException {
		final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		// Each check needs the property to be marked as set and non-null, because the stored
		// enumeration is looked up by this project area and identifier pair.
		if (!enumeration.isPropertySet(EnumerationPackage.eINSTANCE.getEnumeration_ProjectArea().getName()) ||
				enumeration.getProjectArea() == null) {
			throw new IllegalArgumentException("Enumeration must provide a project area property."); //$NON-NLS-1$
		}
		
		if (!enumeration.isPropertySet(EnumerationPackage.eINSTANCE.getEnumeration_Identifier().getName()) ||
				enumeration.getIdentifier() == null) {
			throw new IllegalArgumentException("Enumeration must provide a identifier property."); //$NON-NLS-1$
		}

		// test if this Enumeration already exists
		IItem existingItem = queryEnumerationByProjectAreaAndId(enumeration.getProjectArea(), enumeration.getIdentifier());
		
		// Here save goes on to create a new enumeration, while update stops.
		if (existingItem == null && isUpdate) {
			throw new ItemNotFoundException(Messages.getClientString("EnumerationService.ENUM_NOT_FOUND")); //$NON-NLS-1$
		}

		final String categoryId;
		if (existingItem != null) {
			
			// Changes are applied to a working copy of the stored item, so what gets saved is the
			// stored item, not the caller's object.
			Enumeration existingEnumeration = (Enumeration) existingItem.getWorkingCopy();
			// The comparison runs before any property is copied. A difference leads to a change
			// event; an identical enumeration leads to none.
			if (!EnumerationUtil.isSameEnumeration(enumeration, existingEnumeration, true)) {
				categoryId = "com.ibm.team.feeds.workItem.enumerationChange"; //$NON-NLS-1$
			} else {
				categoryId = null;
			}
			
			// Only properties the caller explicitly set are copied, so unset properties keep their
			// stored values.
			if (enumeration.isPropertySet(EnumerationPackage.eINSTANCE.getEnumeration_Name().getName())) {
				existingEnumeration.setName(enumeration.getName());
			}
			
			if (enumeration.isPropertySet(EnumerationPackage.eINSTANCE.getEnumeration_ExternalValue().getName())) {
				existingEnumeration.setExternalValue(enumeration.getExternalValue());
			}
			
			if (enumeration.isPropertySet(EnumerationPackage.eINSTANCE.getEnumeration_DefaultLiteralId().getName())) {
				existingEnumeration.setDefaultLiteralId(enumeration.getDefaultLiteralId());
			}
			
			if (enumeration.isPropertySet(EnumerationPackage.eINSTANCE.getEnumeration_UnassignedLiteralId().getName())) {
				existingEnumeration.setUnassignedLiteralId(enumeration.getUnassignedLiteralId());
			}
			
			if (enumeration.isPropertySet(EnumerationPackage.eINSTANCE.getEnumeration_Literals().getName())) {
				// Literals are replaced as a whole, not merged: the stored list is cleared and
				// refilled from the caller's list.
				existingEnumeration.getLiterals().clear();
				existingEnumeration.getLiterals().addAll(enumeration.getLiterals());
			}

			enumeration = existingEnumeration;
		} else {
			categoryId = "com.ibm.team.feeds.workItem.enumerationCreate"; //$NON-NLS-1$
		}
		
		// Only this path checks project area permissions directly. The update path instead goes
		// through the process's adviseAndExecute.
		if (!isUpdate) {
			assertCanModifyProjectArea(enumeration.getProjectArea());
			itemService.saveItem(enumeration);
			if (categoryId != null) {
				generateChangeEvent(enumeration.getIdentifier(), enumeration.getProjectArea(), categoryId);
			}
		} else {
			// Create the advisable operation object that will be used to save the enumeration
			final Enumeration enumToSave = enumeration;
			IProjectArea projectArea = (IProjectArea) itemService.fetchItem(enumeration.getProjectArea(), IRepositoryItemService.COMPLETE);
			// getActions reports createliteral/ plus the identifier, which matches the
			// createliteral path and the identifier-based action ids offered by
			// EnumerationsDynamicActionProvider.
			final AdvisableOperation operation = new AdvisableOperation("com.ibm.team.workitem.operation.createLiteral", null, projectArea) { //$NON-NLS-1$
				@Override
				public IOperationReport run(IBehaviorConfiguration behaviorConfiguration, IProgressMonitor monitor)
						throws TeamRepositoryException {
					// The save and the change event are inside run, so they happen only when the
					// process executes the operation.
					itemService.saveItem(enumToSave);
					if (categoryId != null) {
						generateChangeEvent(enumToSave.getIdentifier(), enumToSave.getProjectArea(), categoryId);
					}
					return null;
				}
				
				@Override
				public String[] getActions() {
					return new String[]{"createliteral/" + enumToSave.getIdentifier()}; //$NON-NLS-1$
				}
			};

            // Obtain the server process for the project area and run the advice
            // or operation														
			IProcessServerService processServer = (IProcessServerService) getService(IProcessServerService.class);
			final IServerProcess serverProcess = processServer.getServerProcess(projectArea);
			runInTransaction(false,
					new ITransactionRunnable<IOperationReport>() {
						public IOperationReport run() throws TeamRepositoryException {
							return serverProcess.adviseAndExecute(operation);
						}
					});
		}
	}

	/**
	 * Fetches the complete enumeration first, so its project area is known for the permission
	 * check and its identifier is still on hand for the delete event after deleteItem.
	 */
	public void delete(EnumerationHandle enumerationHandle) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		Enumeration enumeration = (Enumeration) itemService.fetchItem(enumerationHandle, IRepositoryItemService.COMPLETE);
		assertCanModifyProjectArea(enumeration.getProjectArea());
		itemService.deleteItem(enumeration);
		generateChangeEvent(enumeration.getIdentifier(), enumeration.getProjectArea(), "com.ibm.team.feeds.workItem.enumerationDelete"); //$NON-NLS-1$
	}
	
	/**
	 * Administrators of the project area pass with no further check. Others need the
	 * modify/specification action permitted on the save project area operation, or
	 * PermissionDeniedException is thrown.
	 */
	private void assertCanModifyProjectArea(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProjectArea projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		// Check to see if user has modify permissions for the project area, (otherwise don't allow add/delete)
		if (!projectArea.hasAdministrator(getAuthenticatedContributor())) {
			IProcessServerService processServer = (IProcessServerService) getService(IProcessServerService.class);
			IServerProcess sp = processServer.getServerProcess(projectArea);
			boolean permissions[] = sp.getPermittedActions(SAVE_PROJECT_OPERATION_ID, new String[] { MODIFY_SPECIFICATION_ACTION_ID });
			// permissions[0] is the answer for the single action requested above.
			if (!permissions[0]) {
				throw new PermissionDeniedException(Messages.getClientString("EnumerationService.PERMISSION_DENIED")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * No field holds this service; it is looked up on every call.
	 */
	private IChangeEventModifiedTimeService getChangeEventModifiedTimeService() {
		return (IChangeEventModifiedTimeService) getService(IChangeEventModifiedTimeService.class);
	}
	
	private IWorkItemProcessChangeEventService getChangeEventService() {
		return (IWorkItemProcessChangeEventService) getService(IWorkItemProcessChangeEventService.class);
	}
	
}
