/*
 * Serializes editor layout items to JSON for the item service, one attribute per serializer.
 * getSerializers builds three serializers, for "id", "tabs" and "property", that share a base
 * tying each of them to the EditorLayout item type through the enclosing service. Given a list of
 * layouts, each serializer appends exactly one JSON value per layout, in list order, to the target
 * collection. The tabs serializer walks each layout's tabs and each tab's sections, turning each
 * one into a nested JSON object. No deserializers are offered.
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
import com.ibm.team.workitem.service.internal.rest.items.model.IEditorLayout;
import com.ibm.team.workitem.service.internal.rest.items.model.ISection;
import com.ibm.team.workitem.service.internal.rest.items.model.ITab;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditorLayoutAttributeProvider extends AbstractService implements IAttributeProvider<IEditorLayout> {

    /**
     * Writes each layout's id as a plain value.
     */
    private class EditorLayoutIdAttribute extends AbstractSectionAttribute {

        @Override
        public String getIdentifier() {
            return "id";
        }

        /**
         * Adds one value per layout in list order, so position i in the output matches position i
         * in the input list.
         */
        @Override
        public void insertValues(List<IEditorLayout> items, JSONCollection to) throws TeamRepositoryException {
            for (IEditorLayout cur : items) {
                to.add(cur.getId());
            }
        }
    }

    private class TabsAttribute extends AbstractSectionAttribute {

        @Override
        public String getIdentifier() {
            return "tabs";
        }

        /**
         * Each layout yields one JSONArray with one object per tab, so a layout with two tabs
         * becomes a two-element array. A layout with no tabs still gets an empty array, which
         * keeps one entry per layout.
         */
        @Override
        public void insertValues(List<IEditorLayout> items, JSONCollection to) throws TeamRepositoryException {
            for (IEditorLayout cur : items) {
                JSONArray array = new JSONArray();
                for (ITab tab : cur.getTabs()) {
                    array.add(toJson(tab));
                }
                to.add(array);
            }
        }

        /**
         * Builds an object with id, title, layout, property and sections. The property entry holds
         * the tab's map copied by toJson(Map), and sections holds one object per section in tab
         * order.
         */
        @SuppressWarnings("unchecked")
        private JSONObject toJson(ITab tab) {
            JSONObject result = new JSONObject();
            result.put("id", tab.getId());
            result.put("title", tab.getTitle());
            result.put("layout", tab.getLayout());
            result.put("property", toJson(tab.getProperties()));
            JSONArray sections = new JSONArray();
            for (ISection section : tab.getSections()) {
                sections.add(toJson(section));
            }
            result.put("sections", sections);
            return result;
        }

        /**
         * A section object carries only id, title, slot and property, with nothing nested below
         * it.
         */
        @SuppressWarnings("unchecked")
        private JSONObject toJson(ISection section) {
            JSONObject result = new JSONObject();
            result.put("id", section.getId());
            result.put("title", section.getTitle());
            result.put("slot", section.getSlot());
            result.put("property", toJson(section.getProperties()));
            return result;
        }

        /**
         * Copies each key/value pair into a new JSONObject, so {"cols":"2"} becomes {"cols":"2"}.
         * A null map yields an empty object rather than a failure.
         */
        @SuppressWarnings("unchecked")
        private JSONObject toJson(Map<String, String> properties) {
            JSONObject result = new JSONObject();
            for (String key : properties == null ? Collections.<String> emptySet() : properties.keySet()) {
                result.put(key, properties.get(key));
            }
            return result;
        }
    }

    private class PropertiesAttribute extends AbstractSectionAttribute {

        @Override
        public String getIdentifier() {
            return "property";
        }

        @SuppressWarnings("unchecked")
        @Override
        public void insertValues(List<IEditorLayout> items, JSONCollection to) throws TeamRepositoryException {
            for (IEditorLayout cur : items) {
                JSONObject result = new JSONObject();
                Map<String, String> properties = cur.getProperties();
                for (String key : properties == null ? Collections.<String> emptySet() : properties.keySet()) { // a layout holds none until some are set
                    result.put(key, properties.get(key));
                }
                to.add(result);
            }
        }
    }

    /**
     * Shared base of the three serializers. Because it is a non-static inner class, it calls the
     * enclosing service's getService, so it can only be created through a provider instance.
     */
    private abstract class AbstractSectionAttribute implements IAttributeSerializer<IEditorLayout> {
        private Set<ItemType> fApplicableTypes;

        /**
         * The item type is looked up on each construction, so every getSerializers call repeats
         * the lookup. The resulting set holds exactly that one type.
         */
        public AbstractSectionAttribute() {
            fApplicableTypes = Collections.singleton(getService(IItemService.class).getItemType(
                    "com.ibm.team.workitem.items:EditorLayout"));
        }

        public Collection<ItemType> getApplicableItemTypes() {
            return fApplicableTypes;
        }

        public abstract String getIdentifier();

        public abstract void insertValues(List<IEditorLayout> items, JSONCollection to) throws TeamRepositoryException;
    }

    /**
     * Returns new instances on each call, ordered id, tabs, property.
     */
    public Collection<IAttributeSerializer<IEditorLayout>> getSerializers() throws TeamRepositoryException {
        return Arrays.asList(new EditorLayoutIdAttribute(), new TabsAttribute(), new PropertiesAttribute());
    }

    public Collection<IAttributeDeserializer<IEditorLayout>> getDeserializers() throws TeamRepositoryException {
        return null;
    }

}
