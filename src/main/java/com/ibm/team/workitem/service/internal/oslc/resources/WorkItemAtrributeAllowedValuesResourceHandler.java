/*
 * Serves the allowed values of one work item attribute, taking the work item either from an
 * existing id or from a fresh, unsaved work item built from a project area and type. Each
 * getResource call returns a new inner resource bound to the request context and this service.
 * That resource resolves the work item and attribute lazily on first access and then keeps the
 * result for later calls. The attribute resource found through the registry computes the values
 * against the work item resource.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

/**
 * A resource handler which retrieves the allowed values of an attribute for a *new* or
 * an existing Work Item.  It is used when the parameters are well known
 * but a Work Item does not yet exist.
 */
public class WorkItemAtrributeAllowedValuesResourceHandler extends AbstractService implements IResourceHandler {

	/**
	 * Its cached state belongs to one instance, so every getResource call gets its own lookup, and
	 * a repeated findAllowedValues on the same instance does no further server work.
	 */
	private static class WorkItemAttributeAllowedValuesResourc extends AttributeShapeResource.AllowedValuesResource {

		/**
		 * Path variable names read from the request context; id takes precedence, and
		 * projectAreaId and typeId are only read when id is absent.
		 */
		private static final String VAR_WORKITEM_ID = "id"; //$NON-NLS-1$
		private static final String VAR_PROJECT_AREA_ID = "projectAreaId"; //$NON-NLS-1$
		private static final String VAR_TYPE_ID = "typeId"; //$NON-NLS-1$
		private static final String VAR_PROPERTY_ID = "propertyId"; //$NON-NLS-1$
		
		private final AbstractService fService;
		/**
		 * Set after the first lookup finishes, even when no attribute was found, so a null
		 * fAllowedValues is then returned without retrying.
		 */
		private boolean fAllowedValuesLoaded;
		private ICollectionResource fAllowedValues;
		
		private WorkItemAttributeAllowedValuesResourc(ResourceContext context, AbstractService service) {
			super(context);
			fAllowedValuesLoaded = false;
			fService = service;
		}
				
		private IWorkItemServer getWorkItemServer() {
			return (IWorkItemServer)fService.getService(IWorkItemServer.class);
		}
		
		@Override
		protected ICollectionResource findAllowedValues(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
			if (!fAllowedValuesLoaded) {
				IWorkItemHandle workItem;
				String workItemId = getContext().getPathVariable(VAR_WORKITEM_ID);
				if (workItemId != null) {
					workItem = (IWorkItemHandle)ResourceUtils.getHandle(IWorkItem.ITEM_TYPE, workItemId);
				} else {
					// no existing work item: create a new, unsaved one of the requested type
					String projectAreaId= getContext().getPathVariable(VAR_PROJECT_AREA_ID);
					String typeId = getContext().getPathVariable(VAR_TYPE_ID);
					IProjectAreaHandle projectArea = (IProjectAreaHandle)ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, projectAreaId);
					IWorkItemType workItemType = getWorkItemServer().findWorkItemType(projectArea, typeId, null);
					workItem = getWorkItemServer().createWorkItem2(workItemType);
				}
				// Both branches converge on a handle, so the registry's workItem handler builds
				// the resource the same way for saved and unsaved items; a null result is reported
				// as not found, with the request path.
				WorkItemResource workItemResource = (WorkItemResource)ResourceHandlerRegistry.getInstance().getResource("workItem", workItem); //$NON-NLS-1$
				if (workItemResource == null) {
					throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(getContext().getPath().toString()));
				}
				
				String propertyId = getContext().getPathVariable(VAR_PROPERTY_ID);
				// The attribute is looked up in the project area of the resolved item, not in the
				// path's projectAreaId, so this also works when only id is given.
				IAttribute attribute = getWorkItemServer().findAttribute(workItemResource.findItem().getProjectArea(), propertyId, null);
				if (attribute != null) {
					IAttributeResource attributeResource = (IAttributeResource)ResourceHandlerRegistry.getInstance().getResource("attribute", attribute); //$NON-NLS-1$
					fAllowedValues = attributeResource.getAllowedValues(workItemResource);
				}
				fAllowedValuesLoaded = true;
			}
			return fAllowedValues;
		}
		
	}
	
	@Override
	public IResource getResource(ResourceContext context) {
		return new WorkItemAttributeAllowedValuesResourc(context, this);
	}

	@Override
	public IResource getResourceFor(String handlerId, Object item) {
		return null;
	}

}
