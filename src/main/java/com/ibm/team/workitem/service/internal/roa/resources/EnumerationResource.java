/*
 * Represents the literals of one enumeration attribute type in one project area as a collection
 * resource. Its path carries the project area id and the enumeration id as variables.
 * createResource binds those two variables into the path registered for the handler, and later
 * lookups read them back from the context. findEnumeration resolves the enumeration and caches it
 * on first use, and the child methods walk its literals to build LiteralResource children keyed by
 * each literal's string identifier. The project area is also resolved lazily and cached; it
 * supplies the modified time and state id used as the last-modified time and the entity tag.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ICollectionResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.VariablePath;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

public class EnumerationResource extends Resource implements ICollectionResource {

	private static final String HANDLER_ID= "com.ibm.team.workitem.resourceHandler.enumeration"; //$NON-NLS-1$
	private static final String VAR_PROJECT_AREA_ID= "projectAreaId"; //$NON-NLS-1$
	private static final String VAR_ENUMERATION_ID= "enumerationId"; //$NON-NLS-1$

	/**
	 * Must be a WorkItemCommon at runtime, because findEnumeration casts it to call
	 * internalResolveEnumeration; any other implementation fails with a ClassCastException there.
	 */
	private final IWorkItemCommon fWorkItemCommon;

	/**
	 * This field and fProjectArea stay null until first use and are never cleared, so an instance
	 * keeps whatever it resolved first.
	 */
	private IEnumeration<?> fEnumeration;
	private IProjectArea fProjectArea;

	public EnumerationResource(ResourceContext context, IWorkItemCommon workItemCommon) {
		super(context, "literal"); //$NON-NLS-1$
		fWorkItemCommon= workItemCommon;
	}

	public static EnumerationResource createResource(String repositoryURL, IAttribute attribute, IWorkItemCommon workItemCommon) {
		ResourceContext context= createContext(repositoryURL, attribute);
		return new EnumerationResource(context, workItemCommon);
	}

	/**
	 * Builds the context from the handler path registered under HANDLER_ID. The project area UUID
	 * and the attribute's type identifier are substituted for the two variables. Both the bound
	 * path and the variable template are kept so the variables can be read back later.
	 */
	private static ResourceContext createContext(String repositoryURL, IAttribute attribute) {
		Map<String, String> bindings= new HashMap<String, String>();
		bindings.put(VAR_PROJECT_AREA_ID, attribute.getProjectArea().getItemId().getUuidValue());
		bindings.put(VAR_ENUMERATION_ID, attribute.getAttributeType());
		VariablePath variablePath= ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
		IPath actualPath= variablePath.bind(bindings);
		return new ResourceContext(repositoryURL, actualPath, variablePath.getVariablePath());
	}

	/**
	 * Checks run in order: the id must name a known attribute type (else not found), that type
	 * must be an enumeration (else bad request), and the project area must resolve it (else not
	 * found). Only a successful result is cached, so a failed call is tried again on the next
	 * call.
	 */
	public IEnumeration<?> findEnumeration() throws TeamRepositoryException, BadRequestException {
		if (fEnumeration == null) {
			IProjectAreaHandle projectArea= getProjectAreaHandle();
			String enumerationId= getContext().getPathVariable(VAR_ENUMERATION_ID);
			AttributeType attributeType= AttributeTypes.getAttributeType(enumerationId);
			if (attributeType == null) {
				throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(enumerationId));
			}
			if (!AttributeTypes.isEnumerationAttributeType(attributeType.getIdentifier())) {
				throw new BadRequestException(NLS.bind(Messages.getClientString("EnumerationResource.NOT_AN_ENUM"), attributeType.getIdentifier())); //$NON-NLS-1$
			}
			fEnumeration= ((WorkItemCommon)fWorkItemCommon).internalResolveEnumeration(projectArea, enumerationId, null);
			if (fEnumeration == null) {
				throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(enumerationId));
			}
		}
		return fEnumeration;
	}

	/**
	 * The literal is looked up first, so an unknown name raises ItemNotFoundException before any
	 * child context is created.
	 */
	public IResource getChildResource(String name) throws TeamRepositoryException, BadRequestException {
		ILiteral literal= findLiteral(name);
		return new LiteralResource(getContext().createChildContext(name), this, literal);
	}

	public List<IResource> getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		ArrayList<IResource> childResources= new ArrayList<IResource>();
		IEnumeration<?> enumeration= findEnumeration();
		for (ILiteral literal : enumeration.getEnumerationLiterals()) {
			// Each child's path segment is the literal's string identifier, the same key
			// findLiteral matches on, so a listed child can be fetched again by that name.
			childResources.add(new LiteralResource(getContext().createChildContext(literal.getIdentifier2().getStringIdentifier()), this, literal));
		}
		return childResources;
	}

	private ILiteral findLiteral(String name) throws TeamRepositoryException, BadRequestException {
		IEnumeration<?> enumeration= findEnumeration();
		// Linear scan with an exact string match; the first literal with that identifier wins.
		for (ILiteral literal : enumeration.getEnumerationLiterals()) {
			if (name.equals(literal.getIdentifier2().getStringIdentifier())) {
				return literal;
			}
		}
		throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(name));
	}

	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return getContext().getPathVariable(VAR_ENUMERATION_ID);
	}

	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		// The last-modified time follows the project area's modified time, not any time of the
		// enumeration itself.
		return new Timestamp(getProjectArea().modified().getTime());
	}

	@Override
	protected String getETag() throws TeamRepositoryException, BadRequestException {
		// The UUID of the project area's state id is used as the entity tag.
		return getProjectArea().getStateId().getUuidValue();
	}

	/**
	 * Only builds a handle from the UUID in the path; nothing is fetched from the repository here.
	 */
	private IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {	
		return (IProjectAreaHandle)ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable(VAR_PROJECT_AREA_ID));
	}

	private IProjectArea getProjectArea() throws TeamRepositoryException, BadRequestException {
		if (fProjectArea == null) {
			// Fetched once with the default project area profile and then reused by both
			// getLastModified and getETag.
			fProjectArea= (IProjectArea)fWorkItemCommon.getAuditableCommon().resolveAuditable(getProjectAreaHandle(), ItemProfile.PROJECT_AREA_DEFAULT, null);
		}
		return fProjectArea;
	}

}
