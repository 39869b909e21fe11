/*
 * Abstract base for resources backed by an EMF object. Subclasses supply the object through
 * findEObject and may supply values the object lacks through getCustomValue. Each child attribute
 * request calls findEObject, reads the value for the descriptor, and lets getResource wrap it
 * using the attribute's public identifier and attribute type.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.PropertyUtil;
import com.ibm.team.workitem.common.internal.oslc.mappings.EMFAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class EMFResource extends CompositeResource {
    public EMFResource(ResourceContext context, String attributeType) {
        super(context, attributeType);
    }

    protected abstract EObject findEObject() throws TeamRepositoryException, BadRequestException;

    @Override
    public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        // The cast to AttributeResource means only that implementation of IAttributeResource is
        // accepted here; any other one raises ClassCastException.
        IAttributeDescriptor attribute = ((AttributeResource) attributeResource).getDescriptor();
        EObject eObject = findEObject();
        Object value = get(eObject, attribute);
        return getResource(attribute.getPublicIdentifier(), attribute.getAttributeType(), value);
    }

    private Object get(EObject eObject, IAttributeDescriptor descriptor) throws TeamRepositoryException, BadRequestException {
        // An EMF path on the descriptor takes precedence. Without one, the public identifier is
        // used as a feature name on the object's EClass: for example, identifier "summary" reads
        // the feature "summary" if the class defines it, and otherwise getCustomValue is asked.
        String emfPath = descriptor instanceof EMFAttributeDescriptor ? ((EMFAttributeDescriptor) descriptor).getEMFPath() : null;
        if (emfPath == null) {
            EStructuralFeature feature = eObject.eClass().getEStructuralFeature(descriptor.getPublicIdentifier());
            return feature != null ? eObject.eGet(feature) : getCustomValue(descriptor);
        }
        return PropertyUtil.get(eObject, emfPath);
    }

    /**
     * Default for attributes with no matching feature: null, which subclasses can override.
     */
    protected Object getCustomValue(IAttributeDescriptor attributeDescriptor) throws TeamRepositoryException, BadRequestException {
        return null;
    }
}
