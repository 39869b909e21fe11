/*
 * Exposes the repository root item as a resource of type "repository": resolveItem fetches the
 * root straight from the item service, and the title is the root's name. The custom attribute
 * "authenticatedUser" is answered with the current user, turned into a resource through the
 * handler registry; every other custom attribute falls back to ItemResource.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.mappings.AttributeDescriptor;

public class RepositoryRootResource extends ItemResource<IRepositoryRoot> {

	/**
	 * Supplies the current user for the authenticatedUser attribute.
	 */
	private final IAuditableCommon fAuditableCommon;

	public RepositoryRootResource(ResourceContext context,
			IRepositoryItemService itemService,
			IAuditableCommon auditableCommon) {
		super(context, IRepositoryRoot.ITEM_TYPE, "repository", itemService); //$NON-NLS-1$

		fAuditableCommon= auditableCommon;
	}

	@Override
	protected IRepositoryRoot resolveItem()
			throws BadRequestException, TeamRepositoryException {
		return getItemService().getRepositoryRoot();
	}

	@Override
	protected Object getCustomValue(
			AttributeDescriptor attributeDescriptor)
					throws TeamRepositoryException, BadRequestException {
		if ("authenticatedUser".equals(attributeDescriptor.getIdentifier())) { //$NON-NLS-1$
			// The registry picks the handler for the user value, so the attribute yields a
			// resource rather than the raw user value.
			return ResourceHandlerRegistry.getInstance().getResource(fAuditableCommon.getUser());
		}
		return super.getCustomValue(attributeDescriptor);
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return findItem().getName();
	}
}
