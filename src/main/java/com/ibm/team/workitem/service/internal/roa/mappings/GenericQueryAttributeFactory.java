/*
 * Turns the attributes the registry lists for one attribute type into queryable attributes of one
 * item type. The item type and attribute type come either from the two-argument constructor or,
 * after the no-argument constructor, from setInitializationData reading a configuration element.
 * One of these must run before any lookup. Each registry descriptor is mapped to a query
 * identifier and kept only if the item type's query model names it as a field or reference. That
 * set of names is built on first use and then cached.
 */
package com.ibm.team.workitem.service.internal.roa.mappings;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.internal.expression.QueryableAttribute;
import com.ibm.team.workitem.common.internal.expression.QueryableAttributeDescriptor;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;

public class GenericQueryAttributeFactory implements IQueryableAttributeFactory, IExecutableExtension {


	private IItemType fItemType;
	private String fAttributeType;
	/**
	 * Null until isQueryable first runs; from then on it holds each field and reference name of
	 * the item type's query model.
	 */
	private Set<String> fQueryableIdentifiers;

	public GenericQueryAttributeFactory() {
		super();
	}

	public GenericQueryAttributeFactory(IItemType itemType, String attributeType) {
		fItemType = itemType;
		fAttributeType = attributeType;
	}

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		fItemType = QueryableAttributes.readItemTypeElement(config);
		fAttributeType = QueryableAttributes.readAttributeType(config);
	}

	/**
	 * Descriptors that fail the queryable check are skipped, so the list can be shorter than the
	 * registry's list for the type and keeps the registry's order.
	 */
	public List<IQueryableAttribute> findAllAttributes(IProjectAreaHandle projectArea, IAuditableCommon auditableCommon, IProgressMonitor monitor)
			throws TeamRepositoryException {

		List<IQueryableAttribute> queryableAttributes = new ArrayList<IQueryableAttribute>();
		Collection<AttributeDescriptor> attributes = AttributeRegistry.getInstance().getAttributes(fAttributeType);
		for (AttributeDescriptor attribute : attributes) {
			IQueryableAttribute queryableAttribute = createQueryableAttribute(attribute);
			if (queryableAttribute != null) {
				queryableAttributes.add(queryableAttribute);
			}
		}

		return queryableAttributes;
	}

	public IQueryableAttribute findAttribute(IProjectAreaHandle projectArea, String attributeIdentifier, IAuditableCommon auditableCommon, IProgressMonitor monitor)
			throws TeamRepositoryException {
		AttributeDescriptor attribute = AttributeRegistry.getInstance().getAttributeDescriptor(fAttributeType, attributeIdentifier);
		// Null when the type or identifier is unknown, and also when the attribute exists but is
		// not queryable.
		return attribute == null ? null : createQueryableAttribute(attribute);
	}

	private IQueryableAttribute createQueryableAttribute(AttributeDescriptor attribute) {

		// Example: an attribute owner whose type reference gave path creator is checked and
		// queried as creator; with no path, as owner.
		String identifier = attribute.getEMFPath() == null ? attribute.getIdentifier() : attribute.getEMFPath();
		if (isQueryable(identifier)) {
			return new QueryableAttribute(new QueryableAttributeDescriptor(identifier,
					attribute.getDisplayName(),
					attribute.getAttributeType()));
		}
		return null;
	}


	/**
	 * Always the full profile of the configured item type.
	 */
	public ItemProfile<? extends IAuditable> computeProfile(List<IQueryableAttribute> attributes) {
		return ItemProfile.createFullProfile(fItemType);
	}

	public List<String> getDefaultAttributeSet(AttributeSet set) {
		return Collections.emptyList();
	}

	/**
	 * Reads fItemType, so it must not run before the item type is set.
	 */
	private boolean isQueryable(String identifier) {
		if (fQueryableIdentifiers == null) {
			HashSet<String> identifiers = new HashSet<String>();
			IDynamicItemQueryModel queryModel = fItemType.getQueryModel();
			identifiers.addAll(queryModel.getAllFields());
			identifiers.addAll(queryModel.getAllReferences());
			fQueryableIdentifiers = identifiers;
		}
		return fQueryableIdentifiers.contains(identifier);
	}
}
