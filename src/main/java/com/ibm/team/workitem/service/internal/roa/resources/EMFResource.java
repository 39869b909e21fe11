/*
 * Base class for resources backed by an EMF object; subclasses supply the object through
 * findEObject. Each child attribute is read from that object and wrapped by the inherited
 * getResource. A value comes from the descriptor's explicit EMF path when it has one. Otherwise it
 * comes from the structural feature named by the attribute identifier, and failing that from
 * getCustomValue, which subclasses may override.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.PropertyUtil;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.mappings.AttributeDescriptor;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class EMFResource extends CompositeResource {

	public EMFResource(ResourceContext context, String attributeType) {
		super(context, attributeType);
	}
	
	protected abstract EObject findEObject() throws TeamRepositoryException, BadRequestException;

	@Override
	public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// The cast assumes every attribute resource passed here is an AttributeResource.
		AttributeDescriptor attribute= ((AttributeResource) attributeResource).getAttribute();
		EObject eObject = findEObject();
		Object value = get(eObject, attribute);
		return getResource(attribute.getIdentifier(), attribute.getAttributeType(), value);
	}

	private Object get(EObject eObject, AttributeDescriptor attribute) throws TeamRepositoryException, BadRequestException {
		if (attribute.getEMFPath() == null) {
			EStructuralFeature feature = eObject.eClass().getEStructuralFeature(attribute.getIdentifier());
			if (feature != null) {
				return eObject.eGet(feature);
			} else {
				return getCustomValue(attribute);
			}
		} else {
			return PropertyUtil.get(eObject, attribute.getEMFPath());
		}
	}

	/**
	 * Default for attributes that have neither an EMF path nor a matching feature; it yields null
	 * unless a subclass supplies a value.
	 */
	protected Object getCustomValue(AttributeDescriptor attribute) throws TeamRepositoryException, BadRequestException {
		return null;
	}

}
