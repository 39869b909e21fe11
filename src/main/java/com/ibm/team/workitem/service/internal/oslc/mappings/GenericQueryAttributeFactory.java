/*
 * Builds queryable attributes for one item type from the descriptors that the attribute registry
 * holds under one attribute type. The item type and attribute type come either from the
 * two-argument constructor or from setInitializationData. findAllAttributes and findAttribute
 * fetch descriptors from the registry and pass each one to createQueryableAttribute. That method
 * keeps a descriptor only if it is an AttributeDescriptor whose path appears among the item type's
 * query model fields or references. isQueryable builds that name set on its first call and reuses
 * it afterwards.
 */
package com.ibm.team.workitem.service.internal.oslc.mappings;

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
import com.ibm.team.workitem.common.model.ItemProfile;

import java.util.ArrayList;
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
	 * Stays null until the first isQueryable call fills it; after that it is the cached union of
	 * query model fields and references.
	 */
	private Set<String> fQueryableIdentifiers;

	/**
	 * Leaves both the item type and attribute type null, so setInitializationData must run before
	 * any lookup; isQueryable dereferences fItemType.
	 */
	public GenericQueryAttributeFactory() {
	}
	
	public GenericQueryAttributeFactory(IItemType itemType, String attributeType) {
		fItemType = itemType;
		fAttributeType = attributeType;
	}
	
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		fItemType = QueryableAttributes.readItemTypeElement(config);
		fAttributeType = QueryableAttributes.readAttributeType(config);
	}

	public List<IQueryableAttribute> findAllAttributes(IProjectAreaHandle projectArea, IAuditableCommon auditableCommon,
			IProgressMonitor monitor) throws TeamRepositoryException {
		
		List<IQueryableAttribute> queryableAttributes = new ArrayList<>();

		// Descriptors that yield null are skipped, so the result can be shorter than the
		// registry's list for this attribute type, or empty.
		for (IAttributeDescriptor attribute: AttributeRegistry.getInstance().getAttributes(fAttributeType)) {
			IQueryableAttribute queryableAttribute = createQueryableAttribute(attribute);
			if (queryableAttribute != null) {
				queryableAttributes.add(queryableAttribute);
			}
		}

		return queryableAttributes;
	}

	public IQueryableAttribute findAttribute(IProjectAreaHandle projectArea, String attributeIdentifier,
			IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException {

		IAttributeDescriptor attribute = AttributeRegistry.getInstance().getAttributeDescriptor(fAttributeType, attributeIdentifier);
		// Returns null both for an identifier the registry does not know and for a descriptor that
		// is not queryable.
		return (attribute == null) ? null : createQueryableAttribute(attribute);
	}

	private IQueryableAttribute createQueryableAttribute(IAttributeDescriptor attribute) {
		// Any other kind of descriptor yields null.
		if (attribute instanceof AttributeDescriptor) {
			String emfPath = ((AttributeDescriptor) attribute).getEMFPath();
			// The model path takes precedence because it is the name compared against the query
			// model's field and reference names; the plain identifier is used only when no path is
			// set.
			String identifier = (emfPath == null) ? attribute.getIdentifier() : emfPath;
			
			if (isQueryable(identifier)) {
				return new QueryableAttribute(identifier, attribute.getAttributeType(), attribute.getDisplayName());
			}
		}
		return null;
	}

	public ItemProfile<? extends IAuditable> computeProfile(List<IQueryableAttribute> attributes) {
		// The attribute list is ignored, so the full profile is returned whatever attributes were
		// asked for.
		return ItemProfile.createFullProfile(fItemType);
	}

	public List<String> getDefaultAttributeSet(AttributeSet set) {
		return Collections.emptyList();
	}

	private boolean isQueryable(String identifier) {
		// The item type's query model is read only once; later calls check the cached set.
		if (fQueryableIdentifiers == null) {
			HashSet<String> identifiers = new HashSet<>();
			IDynamicItemQueryModel queryModel = fItemType.getQueryModel();
			identifiers.addAll(queryModel.getAllFields());
			identifiers.addAll(queryModel.getAllReferences());
			
			fQueryableIdentifiers = identifiers;
		}
		return fQueryableIdentifiers.contains(identifier);
	}

}
