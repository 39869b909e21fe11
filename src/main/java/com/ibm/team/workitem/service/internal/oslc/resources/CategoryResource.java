/*
 * Exposes a work item category as an OSLC resource, reading it through findItem() from the
 * ItemResource base and answering a few attributes itself before handing everything else to the
 * base class. getChildResource handles the access-context property by turning the category's
 * project area UUID into a URI through the process service. getCustomValue handles depth,
 * hierarchical name, team areas and the parent category. The services it needs are passed in by
 * the handler and kept in final fields for the life of the resource.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;

import java.net.URI;

public class CategoryResource extends ItemResource<ICategory>
{
	private final IWorkItemCommon fWorkItemCommon;
	private final IAuditableServer fAuditableServer;
	private final IQueryServer fQueryServer;
	private final IContributorService fContributorService;
	private final IProcessServerService fProcessServerService;
	
	/**
	 * The work item service arrives typed as IWorkItemServer but is kept only as IWorkItemCommon,
	 * since this class only uses resolveHierarchicalName and findCategoryById2 from it.
	 */
	public CategoryResource(ResourceContext context, IProcessServerService processServerService, IRepositoryItemService itemService, IWorkItemServer workItemCommon, IAuditableServer auditableServer, IQueryServer queryServer, IContributorService contributorService)
	{
		// Registers the resource under the type name "category", the name AttributeRegistry and
		// the handler registry use to find its attributes and handler.
		super(context, ICategory.ITEM_TYPE, "category", itemService); //$NON-NLS-1$
		fWorkItemCommon = workItemCommon;
		fAuditableServer = auditableServer;
		fQueryServer = queryServer;
		fContributorService = contributorService;
		fProcessServerService = processServerService;
	}
	
	@Override
	public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		IAttributeDescriptor attr = attribute.getDescriptor();
		Property property = attr.getProperty(parameters.getOSLCVersion());
		// The property is resolved for the request's OSLC version, so the same descriptor can
		// match here under one version and fall through under another.
		if (OSLCCoreIdentifiers.PROPERTY_ACCESS_CONTEXT.equals(property)) {
			// The access context is the project area's access context URI
			URI accUri = URI.create(fProcessServerService.getAccUriForProject(findItem().getProjectArea().getItemId().getUuidValue()));
			// The URI is wrapped directly as a resource, so the access context is served as a link
			// rather than as a nested resource.
			return new URIResource(accUri);
		}
		// Every property other than the access context takes the base class path.
		return super.getChildResource(attribute, parameters);
	}
	
	@Override
	protected Object getCustomValue(IAttributeDescriptor attributeDescriptor) throws TeamRepositoryException, BadRequestException
	{		
		// Attributes are matched by public identifier, and each branch calls findItem() again
		// rather than sharing one lookup.
		if ("depth".equals(attributeDescriptor.getPublicIdentifier())) //$NON-NLS-1$
		{
			return findItem().getDepth();
		}
		if ("hierarchicalName".equals(attributeDescriptor.getPublicIdentifier())) //$NON-NLS-1$
		{
			return fWorkItemCommon.resolveHierarchicalName(findItem(), null);
		}
			
		if ("teamAreas".equals(attributeDescriptor.getPublicIdentifier())) //$NON-NLS-1$
		{
			// The child context is named after the descriptor's reference name, so team area URIs
			// hang below this category's path.
			return new TeamAreaCollectionResource(getContext().createChildContext(attributeDescriptor.getReferenceName()), findItem().getAssociatedTeamAreas(), fAuditableServer, fQueryServer, fContributorService);
		}
		
		// "broader" is the parent category, which is looked up by id within the same project area.
		if ("broader".equals(attributeDescriptor.getPublicIdentifier())) //$NON-NLS-1$
		{
			ICategory category = findItem();
			CategoryId parentId = category.getParentId2();
			if (parentId != null)
			{
				ICategoryHandle handle = fWorkItemCommon.findCategoryById2(category.getProjectArea(), parentId, null);
				// A parent id that no longer resolves to a handle is treated like a top-level
				// category.
				if (handle != null)
					return ResourceHandlerRegistry.getInstance().getResource("category", handle); //$NON-NLS-1$
			}
			// Reached for a top-level category or an unresolved parent, giving the attribute a
			// null value.
			return null;
		}	

		// Unmatched identifiers fall back to the generic item attribute handling.
		return super.getCustomValue(attributeDescriptor);
	}
	
	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return findItem().getName();
	}
	
	@Override
	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		// The location is derived from the item handle alone, not from the loaded item.
		return Location.itemLocation(getItemHandle(), null);
	}
}
