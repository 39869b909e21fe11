/*
 * Writes tabs as JSON, one column per attribute: each inner serializer adds exactly one value per
 * tab to the shared JSONCollection, in the order of the input list, under its own identifier. All
 * five serializers extend AbstractSectionAttribute, which looks up the Tab item type through the
 * outer service when each serializer is built. So getService must already work when getSerializers
 * runs. Sections become nested arrays of objects with id, title, slot and a property object.
 */
package com.ibm.team.workitem.service.internal.rest.items;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeDeserializer;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeProvider;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeSerializer;
import com.ibm.team.rtc.common.internal.service.web.items.IItemService;
import com.ibm.team.rtc.common.internal.service.web.items.ItemType;
import com.ibm.team.rtc.common.internal.service.web.items.JSONCollection;
import com.ibm.team.workitem.service.internal.rest.items.model.ISection;
import com.ibm.team.workitem.service.internal.rest.items.model.ITab;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends AbstractService so the inner classes can reach IItemService through the enclosing
 * instance's getService.
 */
public class TabAttributeProvider extends AbstractService implements IAttributeProvider<ITab> {

	private class TabIdAttribute extends AbstractSectionAttribute {

		@Override
		public String getIdentifier() {
			return "id";
		}

		@Override
		public void insertValues(List<ITab> items, JSONCollection to) throws TeamRepositoryException {
			for (ITab cur : items) {
				to.add(cur.getId());
			}
		}
	}

	private class LayoutAttribute extends AbstractSectionAttribute {

		@Override
		public String getIdentifier() {
			return "layout";
		}

		@Override
		public void insertValues(List<ITab> items, JSONCollection to) throws TeamRepositoryException {
			for (ITab cur : items) {
				to.add(cur.getLayout());
			}
		}
	}

	private class SectionsAttribute extends AbstractSectionAttribute {

		@Override
		public String getIdentifier() {
			return "sections";
		}

		@Override
		public void insertValues(List<ITab> items, JSONCollection to) throws TeamRepositoryException {
			for (ITab cur : items) {
				// Each tab gets its own array, so a tab without sections still adds one entry (an
				// empty array) and positions stay aligned with the tab list.
				JSONArray array = new JSONArray();
				for (ISection section : cur.getSections()) {
					array.add(toJson(section));
				}
				to.add(array);
			}
		}

		/**
		 * Builds the object for one section; its properties map is stored under "property", the
		 * same key the tab-level PropertiesAttribute uses.
		 */
		private JSONObject toJson(ISection section) {
			JSONObject result = new JSONObject();
			result.put("id", section.getId());
			result.put("title", section.getTitle());
			result.put("slot", section.getSlot());
			result.put("property", toJson(section.getProperties()));
			return result;
		}

		private JSONObject toJson(Map<String, String> properties) {
			JSONObject result = new JSONObject();
			// Each key of the map becomes one JSON member; an empty or missing map yields an empty object.
			for (String key : properties == null ? Collections.<String> emptySet() : properties.keySet()) {
				result.put(key, properties.get(key));
			}
			return result;
		}
	}

	private class TitleAttribute extends AbstractSectionAttribute {

		@Override
		public String getIdentifier() {
			return "title";
		}

		@Override
		public void insertValues(List<ITab> items, JSONCollection to) throws TeamRepositoryException {
			for (ITab cur : items) {
				to.add(cur.getTitle());
			}
		}
	}

	private class PropertiesAttribute extends AbstractSectionAttribute {

		@Override
		public String getIdentifier() {
			return "property";
		}

		@Override
		public void insertValues(List<ITab> items, JSONCollection to) throws TeamRepositoryException {
			for (ITab cur : items) {
				// Each tab gets a new flat JSON object holding every key/value pair of its
				// properties.
				JSONObject result = new JSONObject();
				Map<String, String> properties = cur.getProperties();
				for (String key : properties.keySet()) {
					result.put(key, properties.get(key));
				}
				to.add(result);
			}
		}
	}

	/**
	 * Shared base that reports the Tab item type as its only applicable type; subclasses supply
	 * the identifier and add one value per item.
	 */
	private abstract class AbstractSectionAttribute implements IAttributeSerializer<ITab> {

		private Set<ItemType> fApplicableTypes;

		public AbstractSectionAttribute() {
			// This inner-class constructor calls the outer getService, so these serializers can
			// only be created from a TabAttributeProvider instance.
			this.fApplicableTypes = Collections.singleton(getService(IItemService.class).getItemType(
					"com.ibm.team.workitem.items:Tab"));
		}

		public Collection<ItemType> getApplicableItemTypes() {
			return this.fApplicableTypes;
		}

		public abstract String getIdentifier();

		public abstract void insertValues(List<ITab> items, JSONCollection to) throws TeamRepositoryException;

	}

	/**
	 * Builds five new serializers in the order id, layout, title, sections, property. A raw array
	 * is used because a generic array cannot be created, and the list Arrays.asList returns has a
	 * fixed size.
	 */
	public Collection<IAttributeSerializer<ITab>> getSerializers() throws TeamRepositoryException {
		return Arrays.asList(new IAttributeSerializer[] { new TabIdAttribute(), new LayoutAttribute(),
				new TitleAttribute(), new SectionsAttribute(), new PropertiesAttribute() });
	}

	public Collection<IAttributeDeserializer<ITab>> getDeserializers() throws TeamRepositoryException {
		return null;
	}

}
