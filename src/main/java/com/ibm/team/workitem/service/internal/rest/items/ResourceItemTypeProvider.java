/*
 * Supplies item resolvers that load OSLC plan and change request resources over HTTP, and records
 * for each resolver the set of item type ids it answers for. That set comes from the attribute
 * registry, by walking a type descriptor and every type reachable through its attributes' types.
 * Resolving loads one resource per handle through an HTTP client obtained from IHttpService. No
 * item writers are offered.
 */
package com.ibm.team.workitem.service.internal.rest.items;

import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.internal.OSLCResource;
import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription;
import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescriptionRegistry;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.rtc.common.internal.service.web.items.AttributeInfo;
import com.ibm.team.rtc.common.internal.service.web.items.Handle;
import com.ibm.team.rtc.common.internal.service.web.items.IItemResolver;
import com.ibm.team.rtc.common.internal.service.web.items.IItemTypeProvider;
import com.ibm.team.rtc.common.internal.service.web.items.IItemWriter;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeTypeDescriptor;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class ResourceItemTypeProvider extends AbstractService implements IItemTypeProvider {

    /**
     * The resource description is fixed at construction. The id set starts empty and is filled
     * through the live collection returned by getApplicableItemTypeIds.
     */
    private class ResourceItemTypeResolver implements IItemResolver<OSLCResource> {
        private final OSLCResourceDescription fDescription;
        private final Set<String> fApplicableItemTypeIds;

        /**
         * Throws at once, with the resource id as the message, when the registry has no
         * description for that id, so getItemResolvers passes the exception on.
         */
        public ResourceItemTypeResolver(String resourceId) {
            fApplicableItemTypeIds = new HashSet<String>();
            fDescription = OSLCResourceDescriptionRegistry.getInstance().getResourceDescription(resourceId);
            if (fDescription == null) {
                throw new IllegalArgumentException(resourceId);
            }
        }

        public Collection<String> getApplicableItemTypeIds() {
            return fApplicableItemTypeIds;
        }

        /**
         * The attributes and the write flag are not used. Each handle yields one loaded resource,
         * in handle order.
         */
        public List<OSLCResource> readItems(List<Handle> handles, Collection<AttributeInfo> attributes, boolean write)
                throws TeamRepositoryException {
            List<OSLCResource> result = new ArrayList<OSLCResource>();
            IHttpClient httpClient = getService(IHttpService.class).getHttpClient(true);
            for (Handle handle : handles) {
                result.add(fDescription.loadResource(handle.getItemId(), null, httpClient));
            }
            return result;
        }
    }

    public Collection<IItemResolver<?>> getItemResolvers() throws TeamRepositoryException {
        return Arrays.<IItemResolver<?>> asList(
                fillInTypes(OSLCResourceDescription.ID_CM_PLAN, "plan"),
                fillInTypes(OSLCResourceDescription.ID_CM_CHANGE_REQUEST, "workItem"));
    }

    /**
     * resourceId selects the OSLC description, while itemId names the registry type, such as
     * "plan". If the registry lacks that type, a warning is logged and the resolver is returned
     * with an empty id set.
     */
    private ResourceItemTypeResolver fillInTypes(String resourceId, String itemId) {
        ResourceItemTypeResolver resolver = new ResourceItemTypeResolver(resourceId);
        Collection<String> applicableItemTypeIds = resolver.getApplicableItemTypeIds();

        IAttributeTypeDescriptor typeDescriptor = AttributeRegistry.getInstance().getTypeDescriptor(itemId);
        if (typeDescriptor == null) {
            WorkItemServicePlugin.getDefault().log(
                    new Status(IStatus.WARNING, "com.ibm.team.workitem.service", NLS.bind(
                            "ResourceItemTypeProvider.fillInTypes: Unknown attribute type {0}, ignored, ", itemId)));
            return resolver;
        }

        // Walks depth-first using an explicit stack rather than recursion.
        Stack<IAttributeTypeDescriptor> descriptors = new Stack<IAttributeTypeDescriptor>();
        descriptors.push(typeDescriptor);

        while (!descriptors.isEmpty()) {
            IAttributeTypeDescriptor pop = descriptors.pop();

            String identifier = pop.getAttributeTypeIdentifier();
            // The root type's identifier enters the set only here, when it is popped.
            applicableItemTypeIds.add(identifier);

            Collection<IAttributeDescriptor> nestedDescriptors = pop.getAttributeDescriptors();
            for (IAttributeDescriptor descriptor : nestedDescriptors) {
                // An attribute whose type has no descriptor in the registry gets null here, is
                // treated as a leaf and is skipped.
                IAttributeTypeDescriptor nestedTypeDescriptor = AttributeRegistry.getInstance().getTypeDescriptor(
                        descriptor.getAttributeType());
                // The contains check keeps a type already seen from being pushed again, which ends
                // the loop on cyclic references. For example, if type A has an attribute of type B
                // and B has one of type A, then B is pushed once, and when B is popped A is
                // already in the set and is not pushed.
                if (nestedTypeDescriptor != null
                        && !applicableItemTypeIds.contains(nestedTypeDescriptor.getAttributeTypeIdentifier())) {
                    applicableItemTypeIds.add(nestedTypeDescriptor.getAttributeTypeIdentifier());
                    descriptors.push(nestedTypeDescriptor);
                }
            }
        }
        return resolver;
    }

    public Collection<IItemWriter<?>> getItemWriters() throws TeamRepositoryException {
        return null;
    }

}
