/*
 * Builds one serializer per OSLC attribute reference name for plan and work item resources,
 * finding the attributes through the attribute registry. Every attribute descriptor of each
 * top-level type is registered. When an attribute's own type has descriptors, those are registered
 * recursively against that nested item type. Serializers are keyed by reference name in one shared
 * map, so an attribute found under several types yields a single serializer that lists all of
 * those types as applicable. The value writing itself belongs to the CMAttributeProvider
 * serializer base; this provider only supplies the descriptor and the enclosing service.
 */
package com.ibm.team.workitem.service.internal.rest.items;

import com.ibm.team.calm.foundation.common.internal.OSLCResource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeDeserializer;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeProvider;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeSerializer;
import com.ibm.team.rtc.common.internal.service.web.items.IItemService;
import com.ibm.team.rtc.common.internal.service.web.items.ItemType;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ResourceAttributeProvider extends AbstractService implements IAttributeProvider<OSLCResource> {

    /**
     * Collects the item types it applies to, keyed by type identifier, so adding the same type
     * twice keeps a single entry.
     */
    private class ResourceAttributeSerializer extends CMAttributeProvider.AbstractResourceAttributeSerializer {
        private final Map<String, ItemType> fItemTypes;
        private final IAttributeDescriptor fDescriptor;

        public ResourceAttributeSerializer(IAttributeDescriptor descriptor) {
            fDescriptor = descriptor;
            fItemTypes = new HashMap<String, ItemType>();
        }

        public void addApplicableItemType(ItemType itemType) {
            fItemTypes.put(itemType.getIdentifier(), itemType);
        }

        /**
         * Returns a read-only view of the live map, so types added after this call still appear in
         * it.
         */
        public Collection<ItemType> getApplicableItemTypes() {
            return Collections.unmodifiableCollection(fItemTypes.values());
        }

        /**
         * Hands the outer provider to the base class so that the base can reach its services.
         */
        @Override
        AbstractService getEnclosingService() {
            return ResourceAttributeProvider.this;
        }

        @Override
        IAttributeDescriptor getDescriptor() {
            return fDescriptor;
        }
    }

    private final AttributeRegistry fRegistry;

    public ResourceAttributeProvider() {
        fRegistry = AttributeRegistry.getInstance();
    }

    /**
     * Returns an empty list rather than null, because this provider offers no deserializers.
     */
    public Collection<IAttributeDeserializer<OSLCResource>> getDeserializers() throws TeamRepositoryException {
        return Collections.emptyList();
    }

    /**
     * Plan attributes go into the shared map before work item attributes. The returned values come
     * from a HashMap, so their order is not fixed.
     */
    public Collection<IAttributeSerializer<OSLCResource>> getSerializers() throws TeamRepositoryException {
        Map<String, IAttributeSerializer<OSLCResource>> result = new HashMap<String, IAttributeSerializer<OSLCResource>>();

        fillInForType("plan", result);
        fillInForType("workItem", result);

        return result.values();
    }

    private void fillInForType(String typeId, Map<String, IAttributeSerializer<OSLCResource>> result) {
        ItemType itemType = getService(IItemService.class).getItemType(typeId);
        Collection<IAttributeDescriptor> attributeDescriptors = fRegistry.getAttributeDescriptor(typeId);
        for (IAttributeDescriptor descriptor : attributeDescriptors) {
            fillInAttributes(itemType, descriptor, result);
        }
    }

    /**
     * The serializer is put in the map before its nested attributes are walked, so a reference
     * name met again during that walk only gains another applicable type and does not recurse
     * again. For example, if both "plan" and "workItem" list an attribute named "title", the first
     * call creates the serializer and the second only adds the work item type.
     */
    private void fillInAttributes(ItemType owningType, IAttributeDescriptor descriptor,
            Map<String, IAttributeSerializer<OSLCResource>> result) {
        String identifier = descriptor.getReferenceName();
        ResourceAttributeSerializer serializer = (ResourceAttributeSerializer) result.get(identifier);
        if (serializer == null) {
            serializer = new ResourceAttributeSerializer(descriptor);
            result.put(identifier, serializer);
            Collection<IAttributeDescriptor> descriptors = fRegistry.getAttributeDescriptor(descriptor
                    .getAttributeType());
            for (IAttributeDescriptor nestedDescriptor : descriptors) {
                // Nested attributes are recorded as applicable to the attribute's own type, not to
                // the type that owns the attribute.
                ItemType nestedItemType = getService(IItemService.class).getItemType(descriptor.getAttributeType());
                fillInAttributes(nestedItemType, nestedDescriptor, result);
            }
        }
        serializer.addApplicableItemType(owningType);
    }
}
