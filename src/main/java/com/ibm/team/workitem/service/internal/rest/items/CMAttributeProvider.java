/*
 * Exposes change-management attributes of OSLC resources as read-only serializers for the web
 * items framework, reading each value from the resource's RDF content. getSerializers builds one
 * serializer per registry descriptor that has a public identifier, first for change requests
 * ("workItem") and then for plans ("plan"), each bound to the matching item type. Each serializer
 * picks a value kind from its descriptor's attribute type. For each resource it then evaluates an
 * XPath against the parsed RDF and appends one entry per resource, in input order, to the JSON
 * collection. No deserializers are offered.
 */
package com.ibm.team.workitem.service.internal.rest.items;

import com.ibm.team.calm.foundation.common.CALMDocument;
import com.ibm.team.calm.foundation.common.CustomNamespaceContext;
import com.ibm.team.calm.foundation.common.Namespaces;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.internal.OSLCResource;
import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.rtc.common.internal.service.web.items.Handle;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeDeserializer;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeProvider;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeSerializer;
import com.ibm.team.rtc.common.internal.service.web.items.IItemService;
import com.ibm.team.rtc.common.internal.service.web.items.ItemType;
import com.ibm.team.rtc.common.internal.service.web.items.JSONCollection;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Provider for access to some change management-related properties.
 *
 */
public class CMAttributeProvider extends AbstractService implements IAttributeProvider<OSLCResource>{
	
	/**
	 * Subclasses supply the attribute descriptor and the service used for logging and for looking
	 * up other services; each instance owns its own namespace context.
	 */
	abstract static class AbstractResourceAttributeSerializer implements IAttributeSerializer<OSLCResource> {
		enum ValueType
		{
			XMLString,
			String,
			DateTime,
			Resource,
			LocalResource,
		}

		/**
		 * Resolves the prefixes used both when qualifying the property name and when evaluating
		 * the XPath expressions, so both must come from this same context.
		 */
		private final CustomNamespaceContext fDefaultContext = Namespaces.createDefaultContext();

		/**
		 * Suggesting the dcterms and oslc_cm prefixes for these namespaces keeps the qualified
		 * identifier and the XPath prefixes consistent.
		 */
		public AbstractResourceAttributeSerializer() {
			fDefaultContext.setPrefixSuggestion("http://purl.org/dc/terms/", "dcterms");
			fDefaultContext.setPrefixSuggestion("http://open-services.net/ns/cm#", "oslc_cm");
		}

		abstract IAttributeDescriptor getDescriptor();
		
		abstract AbstractService getEnclosingService();
		
		@Override
		public String getIdentifier() {
			// Prefers the descriptor's OSLC Core 2.0 property, qualified with this context's
			// prefix; falls back to the descriptor's reference name when no such property exists.
			Property property = getDescriptor().getProperty(OSLCCoreIdentifiers.VERSION_OSLC_CORE_20);
			if(property != null)
				return fDefaultContext.qualify(property);
			else
				return getDescriptor().getReferenceName();
		}

		@Override
		public void insertValues(List<OSLCResource> items, JSONCollection to) throws TeamRepositoryException {
			// The value kind is decided once per call: an attribute type that has its own
			// registered descriptors is a link to another resource, "timestamp" is a date, and
			// anything else is a plain string.
			String attributeType = getDescriptor().getAttributeType();
			ValueType valueType;
			if (!AttributeRegistry.getInstance().getAttributeDescriptor(attributeType).isEmpty())
				valueType = ValueType.Resource;
			else if ("timestamp".equals(attributeType)) //$NON-NLS-1$
				valueType = ValueType.DateTime;
			else
				valueType = ValueType.String;
			
			for (OSLCResource resource : items) {
				// Each resource's content is parsed separately, so XPath lookups never cross
				// resources.
				CALMDocument document = new CALMDocument(resource.getContent());
				
				switch (valueType) {
				case DateTime:
				case String:
				case XMLString:
					// Selects the text of the property element under the rdf:Description whose
					// rdf:about equals the resource URL, which is inserted verbatim into the
					// quoted XPath literal.
					String xpath = String.format("//rdf:Description[@rdf:about='%s']/%s/text()", resource.getURL(), getIdentifier());
					String value = document.getText(xpath, document.getRoot(), fDefaultContext);
					// Non-date values are added as found, including null when the element is
					// absent.
					if (valueType != ValueType.DateTime)
						to.add(value);
					else
					{
						try {
							// Missing or empty timestamps become JSON null; unparsable ones are
							// logged and also become null, so one bad value does not fail the
							// whole batch.
							if (value != null && value.length() > 0)
								to.add(DateUtils.parseTimeRFC3339(value));
							else
								to.addNull();
						} catch (ParseException e) {
							getEnclosingService().getLog().error(e);
							to.addNull(); 
						}
					}
					break;
				case Resource:
					// A link attribute needs an item type registered under its attribute type;
					// without one the whole call aborts with the attribute type as the message.
					ItemType valueItemType = getEnclosingService().getService(IItemService.class).getItemType(attributeType);
					if (valueItemType == null) {
						throw new TeamRepositoryException(attributeType);
					}

					// Links are read from the rdf:resource attribute, and only the first matching
					// node is used.
					xpath = String.format("//rdf:Description[@rdf:about='%s']/%s/@rdf:resource", resource.getURL(), getIdentifier());
					Node node = document.getNodes(xpath, document.getRoot(), fDefaultContext).item(0);
					// The handle pairs the target item type's identifier with the referenced
					// resource URL; a missing link adds null, keeping one entry per resource.
					to.add(node != null ? Handle.itemHandle(valueItemType.getIdentifier(), node.getNodeValue()) : null);
					break;
				default:
				}
			}
		}
	}
		
	/**
	 * An inner, non-static class, so getEnclosingService can hand back the owning provider
	 * instance.
	 */
	private class CMAttributeSerializer extends AbstractResourceAttributeSerializer {
		private final ItemType fItemType;
		private final IAttributeDescriptor fDescriptor;
		
		public CMAttributeSerializer(ItemType itemType, IAttributeDescriptor descriptor) {
			fItemType = itemType;
			fDescriptor = descriptor;
		}
		
		@Override
		public Collection<ItemType> getApplicableItemTypes() {
			return Collections.singleton(fItemType);
		}

		@Override
		AbstractService getEnclosingService() {
			return CMAttributeProvider.this;
		}

		@Override
		IAttributeDescriptor getDescriptor() {
			return fDescriptor;
		}
	}

	private final AttributeRegistry fRegistry = AttributeRegistry.getInstance();
	
	@Override
	public Collection<IAttributeDeserializer<OSLCResource>> getDeserializers() throws TeamRepositoryException {
		// Deserializers are not offered, so these attributes can only be read through this
		// provider.
		return Collections.emptyList();
	}

	@Override
	public Collection<IAttributeSerializer<OSLCResource>> getSerializers() throws TeamRepositoryException {
		Collection<IAttributeSerializer<OSLCResource>> result = new ArrayList<IAttributeSerializer<OSLCResource>>();
		fillInAttributes(OSLCResourceDescription.ID_CM_CHANGE_REQUEST, "workItem", result); //$NON-NLS-1$
		fillInAttributes(OSLCResourceDescription.ID_CM_PLAN, "plan", result); //$NON-NLS-1$
		return result;
	}

	/**
	 * Looks up the item type by its OSLC resource description id and the descriptors by the
	 * registry type id.
	 */
	private void fillInAttributes(String itemTypeId, String typeId, Collection<IAttributeSerializer<OSLCResource>> result) {
		ItemType itemType = getService(IItemService.class).getItemType(itemTypeId);
		fillInAttributesRecursively(itemType, fRegistry.getAttributeDescriptor(typeId), result);
	}

	private void fillInAttributesRecursively(ItemType itemType, Collection<IAttributeDescriptor> attributeDescriptor, Collection<IAttributeSerializer<OSLCResource>> to) {
		for (IAttributeDescriptor descriptor : attributeDescriptor) {
			// Descriptors without a public identifier get no serializer.
			if(descriptor.getPublicIdentifier() != null) 
				to.add(new CMAttributeSerializer(itemType, descriptor));
		}
	}
}
