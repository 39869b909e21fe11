/*
 * Builds JSON serializers and deserializers for work item attributes from the attribute
 * definitions stored in the repository. withEachAttribute queries every attribute item, resolves
 * each with a full profile and passes it to a callback. getSerializers and getDeserializers use
 * that callback to group definitions by identifier. Each resulting object keeps a map from project
 * area UUID to that area's IAttribute, and a work item's project area picks the definition used to
 * read or write its value. Serializer subclasses, chosen by attribute type, turn comment
 * collections into JSON arrays and contributors into item handles. A separate serializer adds the
 * work item type as a handle.
 */
package com.ibm.team.workitem.service.internal.rest.items;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.rtc.common.internal.service.web.items.EMFItemTypeBridge;
import com.ibm.team.rtc.common.internal.service.web.items.Handle;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeDeserializer;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeProvider;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeSerializer;
import com.ibm.team.rtc.common.internal.service.web.items.IItemService;
import com.ibm.team.rtc.common.internal.service.web.items.ItemType;
import com.ibm.team.rtc.common.internal.service.web.items.JSONCollection;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.model.query.BaseAttributeQueryModel;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkItemAttributeProvider extends AbstractService implements IAttributeProvider<IWorkItem> {

	private class WorkItemTypeAttribute implements IAttributeSerializer<IWorkItem> {

		private final static String ID = "type";
		private Set<ItemType> fApplicableTypes;

		public WorkItemTypeAttribute() {
			// Looks up the type from the EMF item type identifier, the same lookup getSerializers
			// uses for its shared itemType.
			final String identifier = EMFItemTypeBridge.toIdentifier(IWorkItem.ITEM_TYPE);
			this.fApplicableTypes = Collections.singleton(getService(IItemService.class).getItemType(identifier));
		}

		public String getIdentifier() {
			return ID;
		}

		public Collection<ItemType> getApplicableItemTypes() {
			return this.fApplicableTypes;
		}

		public void insertValues(List<IWorkItem> items, JSONCollection to) throws TeamRepositoryException {
			for (IWorkItem workItem : items) {
				// The handle key is "<projectAreaUuid>/<typeId>", so the same type id in two
				// project areas gives two distinct handles.
				String projectAreaId = workItem.getProjectArea().getItemId().getUuidValue();
				String workItemType = workItem.getWorkItemType();
				to.add(Handle.itemHandle("com.ibm.team.workitem.types.workItemType", projectAreaId + "/" //$NON-NLS-1$ //$NON-NLS-2$
						+ workItemType));
			}
		}

	}

	private class GenericWorkItemAttribute implements IAttributeSerializer<IWorkItem> {

		private final String fIdentifier;
		private final Set<ItemType> fApplicableItemTypes;
		/**
		 * Keyed by project area UUID because each project area can define its own attribute with
		 * this identifier; entries are added through addAttribute.
		 */
		private final Map<UUID, IAttribute> fAttributes;

		public GenericWorkItemAttribute(ItemType itemType, String identifier) {
			this.fIdentifier = identifier;
			this.fApplicableItemTypes = Collections.singleton(itemType);
			this.fAttributes = new HashMap<UUID, IAttribute>();
		}

		public String getIdentifier() {
			return this.fIdentifier;
		}

		public Collection<ItemType> getApplicableItemTypes() {
			return this.fApplicableItemTypes;
		}

		public void insertValues(List<IWorkItem> items, JSONCollection to) throws TeamRepositoryException {
			for (IWorkItem workItem : items) {
				// If the item's project area has no registered definition, attribute is null and
				// the item is written as null, so the output still has one entry per item.
				IAttribute attribute = this.fAttributes.get(workItem.getProjectArea().getItemId());
				Object value = attribute == null ? null : workItem.getValue(attribute);
				if (value == null) { // an unset attribute (no due date, no target) is written as null
					to.addNull();
					continue;
				}
				// Subclass hook that replaces the raw model value before its type is taken, e.g. a
				// comment collection becomes a JSONArray.
				value = doConvertValue(value);
				// Uses the runtime class of the converted value.
				Class<?> valueType = doGetValueType(value);
				to.addUnknown(valueType, value);
			}
		}

		/**
		 * Hook for reporting a type other than the runtime class; neither subclass here overrides
		 * it.
		 */
		protected Class<?> doGetValueType(Object value) {
			return value.getClass();
		}

		protected Object doConvertValue(Object object) throws TeamRepositoryException {
			return object;
		}

		/**
		 * Precondition: the attribute's identifier must equal this serializer's, otherwise
		 * IllegalArgumentException. A second definition from the same project area replaces the
		 * first.
		 */
		public void addAttribute(IAttribute attribute) {
			if (attribute.getIdentifier().equals(this.fIdentifier)) {
				this.fAttributes.put(attribute.getProjectArea().getItemId(), attribute);
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	private class CommentWorkItemAttribute extends GenericWorkItemAttribute {

		public CommentWorkItemAttribute(ItemType itemType, String identifier) {
			super(itemType, identifier);
		}

		@Override
		protected Object doConvertValue(Object object) {
			JSONArray json = new JSONArray();
			// The unchecked cast depends on getSerializers choosing this class only for attributes
			// whose type is "comments".
			Iterator<IComment> iter = ((Collection<IComment>) object).iterator();
			while (iter.hasNext()) {
				IComment comment = iter.next();
				json.add(convert(comment));
			}
			return json;
		}

		private JSONObject convert(IComment comment) {
			JSONObject result = new JSONObject();
			// Each comment becomes {content, creationDate}: content is the XML text of the HTML
			// content, and creationDate is the getTime value in milliseconds.
			result.put("content", comment.getHTMLContent().getXMLText());
			result.put("creationDate", comment.getCreationDate().getTime());
			return result;
		}

	}

	private class ContributorWorkItemAttribute extends GenericWorkItemAttribute {

		public ContributorWorkItemAttribute(ItemType itemType, String identifier) {
			super(itemType, identifier);
		}

		@Override
		protected Object doConvertValue(Object object) throws TeamRepositoryException {
			// Only the handle's item id is used, without fetching the contributor, to build a
			// handle of the contributor item type.
			IContributorHandle handle = (IContributorHandle) object;
			return Handle.itemHandle(EMFItemTypeBridge.toIdentifier(IContributor.ITEM_TYPE), handle.getItemId()
					.getUuidValue());
		}
	}

	/**
	 * Reading counterpart of GenericWorkItemAttribute: it keeps the same per-project-area map but
	 * sets values on work items instead of reading them.
	 */
	private class WorkItemAttributeDeserializer implements IAttributeDeserializer<IWorkItem> {

		private final String fIdentifier;
		private final Set<ItemType> fApplicableItemTypes;
		private final Map<UUID, IAttribute> fAttributes;

		public WorkItemAttributeDeserializer(ItemType itemType, String identifier) {
			this.fIdentifier = identifier;
			this.fApplicableItemTypes = Collections.singleton(itemType);
			this.fAttributes = new HashMap<UUID, IAttribute>();
		}

		public String getIdentifier() {
			return this.fIdentifier;
		}

		public Collection<ItemType> getApplicableItemTypes() {
			return this.fApplicableItemTypes;
		}

		public void deserializeValues(JSONArray values, List<IWorkItem> to) throws TeamRepositoryException {
			Iterator<Object> iter = values.iterator();
			// Values are consumed in step with the work items: the i-th JSON value goes to the
			// i-th work item, using the definition for that item's project area.
			for (IWorkItem workItem : to) {
				IAttribute attribute = this.fAttributes.get(workItem.getProjectArea().getItemId());
				workItem.setValue(attribute, doConvertValue(iter.next()));

			}
		}

		/**
		 * Identity conversion, so JSON values reach setValue unchanged.
		 */
		public Object doConvertValue(Object next) {
			return next;
		}

		public void addAttribute(IAttribute attribute) {
			if (attribute.getIdentifier().equals(this.fIdentifier)) {
				this.fAttributes.put(attribute.getProjectArea().getItemId(), attribute);
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	public Collection<IAttributeSerializer<IWorkItem>> getSerializers() throws TeamRepositoryException {
		// Every serializer built below shares this single work item ItemType.
		final ItemType itemType = getService(IItemService.class).getItemType(
				EMFItemTypeBridge.toIdentifier(IWorkItem.ITEM_TYPE));
		final Map<String, IAttributeSerializer<IWorkItem>> classicWorkItemAttributes = new HashMap<String, IAttributeSerializer<IWorkItem>>();

		// The first definition seen for an identifier picks the serializer class from its
		// attribute type, and later definitions with that identifier are only added to it. For
		// example, two project areas that both define "owner" give one serializer holding two map
		// entries.
		withEachAttribute(new IAttributeCallback() {
			public void onAttribute(IAttribute attribute) {
				String identifier = attribute.getIdentifier();
				IAttributeSerializer<IWorkItem> serializer = classicWorkItemAttributes.get(identifier);
				if (serializer == null) {
					String attributeType = attribute.getAttributeType();
					if ("comments".equals(attributeType)) { //$NON-NLS-1$
						serializer = new CommentWorkItemAttribute(itemType, identifier);
					} else if ("contributor".equals(attributeType)) { //$NON-NLS-1$
						serializer = new ContributorWorkItemAttribute(itemType, identifier);
					} else {
						serializer = new GenericWorkItemAttribute(itemType, identifier);
					}
					classicWorkItemAttributes.put(identifier, serializer);
				}

				((GenericWorkItemAttribute) serializer).addAttribute(attribute);
			}
		});

		final List<IAttributeSerializer<IWorkItem>> result = new ArrayList<IAttributeSerializer<IWorkItem>>();
		result.addAll(classicWorkItemAttributes.values());
		// The type serializer is appended after the attribute serializers, whose order follows
		// HashMap iteration and is not fixed.
		result.add(new WorkItemTypeAttribute());
		return result;
	}

	public Collection<IAttributeDeserializer<IWorkItem>> getDeserializers() throws TeamRepositoryException {
		final ItemType itemType = getService(IItemService.class).getItemType(
				EMFItemTypeBridge.toIdentifier(IWorkItem.ITEM_TYPE));
		final Map<String, IAttributeDeserializer<IWorkItem>> result = new HashMap<String, IAttributeDeserializer<IWorkItem>>();

		// Groups definitions the same way as getSerializers, but every identifier gets the plain
		// deserializer whatever its attribute type.
		withEachAttribute(new IAttributeCallback() {
			public void onAttribute(IAttribute attribute) {
				String identifier = attribute.getIdentifier();
				IAttributeDeserializer<IWorkItem> deserializer = result.get(identifier);
				if (deserializer == null) {
					deserializer = new WorkItemAttributeDeserializer(itemType, identifier);
					result.put(identifier, deserializer);
				}
				((WorkItemAttributeDeserializer) deserializer).addAttribute(attribute);
			}
		});

		// Returns the map's values view, which is backed by the map.
		return result.values();
	}

	private void withEachAttribute(IAttributeCallback callback) throws TeamRepositoryException {
		IAuditableServer service = getService(IAuditableServer.class);
		// A query on the attribute root with no condition, so it selects all attribute items.
		IItemQuery query = IItemQuery.FACTORY.newInstance(BaseAttributeQueryModel.AttributeQueryModel.ROOT);
		// toList loads all handles at once; resolveAuditables then fetches each full IAttribute
		// with the full profile.
		QueryIterator<IAttributeHandle> iter = service.getItemQueryIterator(query, null, null, null);
		ItemProfile<IAttribute> profile = ItemProfile.createFullProfile(IAttribute.ITEM_TYPE);
		List<IAttribute> list = service.resolveAuditables(iter.toList(null), profile, null);
		for (IAttribute attribute : list) {
			callback.onAttribute(attribute);

		}
	}

	/**
	 * Lets getSerializers and getDeserializers share one query-and-resolve loop while each applies
	 * its own grouping.
	 */
	interface IAttributeCallback {
		void onAttribute(IAttribute attribute);
	}

}
