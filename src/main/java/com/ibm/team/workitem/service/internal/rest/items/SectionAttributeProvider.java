/*
 * Serializes section items to JSON for the item service, one attribute per serializer.
 * getSerializers builds five serializers that share a base tied to the Section item type. Each one
 * appends one value per section, in list order, to the target collection. The presentations
 * serializer nests a JSON object for every presentation in a section, giving one array per
 * section. The others copy a single value or a string map. No deserializers are offered.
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
import com.ibm.team.workitem.service.internal.rest.items.model.IPresentation;
import com.ibm.team.workitem.service.internal.rest.items.model.ISection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SectionAttributeProvider extends AbstractService implements IAttributeProvider<ISection> {

    /**
     * Writes each section's id, one value per section, which keeps output positions aligned with
     * the input list.
     */
    private class SectionIdAttribute extends AbstractSectionAttribute {

        @Override
        public String getIdentifier() {
            return "id";
        }

        @Override
        public void insertValues(List<ISection> items, JSONCollection to) throws TeamRepositoryException {
            for (ISection cur : items) {
                to.add(cur.getId());
            }
        }
    }

    /**
     * Writes the slot value exactly as getSlot returns it.
     */
    private class SlotAttribute extends AbstractSectionAttribute {

        @Override
        public String getIdentifier() {
            return "slot";
        }

        @Override
        public void insertValues(List<ISection> items, JSONCollection to) throws TeamRepositoryException {
            for (ISection cur : items) {
                to.add(cur.getSlot());
            }
        }
    }

    private class TitleAttribute extends AbstractSectionAttribute {

        @Override
        public String getIdentifier() {
            return "title";
        }

        @Override
        public void insertValues(List<ISection> items, JSONCollection to) throws TeamRepositoryException {
            for (ISection cur : items) {
                to.add(cur.getTitle());
            }
        }
    }

    private class PresentationsAttribute extends AbstractSectionAttribute {

        @Override
        public String getIdentifier() {
            return "presentations";
        }

        /**
         * Each section contributes one array with one element per presentation, in list order. A
         * section with no presentations contributes an empty array, so the output still has one
         * entry per section.
         */
        @Override
        public void insertValues(List<ISection> items, JSONCollection to) throws TeamRepositoryException {
            for (ISection cur : items) {
                JSONArray array = new JSONArray();
                List<IPresentation> presentations = cur.getPresentations();
                for (IPresentation pres : presentations) {
                    array.add(toJson(pres));
                }
                to.add(array);
            }
        }

        /**
         * Uses the same keys as PresentationAttributeProvider for kind (which holds getId()),
         * attributeId, title, widget and property. The optional id is not written here.
         */
        @SuppressWarnings("unchecked")
        private JSONObject toJson(IPresentation pres) {
            JSONObject result = new JSONObject();
            result.put("kind", pres.getId());
            result.put("attributeId", pres.getAttributeId());
            result.put("title", pres.getTitle());
            result.put("widget", pres.getWidget());
            JSONObject props = new JSONObject();
            Map<String, String> properties = pres.getProperties();
            // Copies the presentation's map pair by pair, so {"a":"1"} becomes {"a":"1"}. The map
            // is read with no null check, so this relies on getProperties() returning a non-null
            // map.
            for (String key : properties.keySet()) {
                props.put(key, properties.get(key));
            }
            result.put("property", props);
            return result;
        }
    }

    private class PropertiesAttribute extends AbstractSectionAttribute {

        @Override
        public String getIdentifier() {
            return "property";
        }

        /**
         * Builds one object per section from its property map. As above, the map is read directly
         * and must be non-null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void insertValues(List<ISection> items, JSONCollection to) throws TeamRepositoryException {
            for (ISection cur : items) {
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
     * Shared base of the five serializers. As a non-static inner class it uses the enclosing
     * service's getService, so it can only be created through a provider instance.
     */
    private abstract class AbstractSectionAttribute implements IAttributeSerializer<ISection> {
        private Set<ItemType> fApplicableTypes;

        public AbstractSectionAttribute() {
            // The item type is looked up each time a serializer is constructed. The resulting set
            // holds only the Section type.
            fApplicableTypes = Collections.singleton(getService(IItemService.class)
                    .getItemType("com.ibm.team.workitem.items:Section"));
        }

        public Collection<ItemType> getApplicableItemTypes() {
            return fApplicableTypes;
        }

        public abstract String getIdentifier();

        public abstract void insertValues(List<ISection> items, JSONCollection to) throws TeamRepositoryException;
    }

    /**
     * Returns new instances on each call, ordered id, slot, title, presentations, property.
     */
    public Collection<IAttributeSerializer<ISection>> getSerializers() throws TeamRepositoryException {
        return Arrays.asList(new SectionIdAttribute(), new SlotAttribute(), new TitleAttribute(),
                new PresentationsAttribute(), new PropertiesAttribute());
    }

    public Collection<IAttributeDeserializer<ISection>> getDeserializers() throws TeamRepositoryException {
        return null;
    }

}
