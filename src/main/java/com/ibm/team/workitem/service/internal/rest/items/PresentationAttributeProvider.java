/*
 * Serializes presentation items to JSON for the item service, one attribute per serializer.
 * getSerializers builds six serializers on each call; they share a base tied to the Presentation
 * item type. Each serializer appends one value per presentation, in list order, to the target
 * collection. Five of them copy a single getter, and the property serializer turns the
 * presentation's string map into a JSON object. No deserializers are offered.
 */
package com.ibm.team.workitem.service.internal.rest.items;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeDeserializer;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeProvider;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeSerializer;
import com.ibm.team.rtc.common.internal.service.web.items.IItemService;
import com.ibm.team.rtc.common.internal.service.web.items.ItemType;
import com.ibm.team.rtc.common.internal.service.web.items.JSONCollection;
import com.ibm.team.workitem.service.internal.rest.items.model.IPresentation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PresentationAttributeProvider extends AbstractService implements IAttributeProvider<IPresentation> {

    private class TitleAttribute extends AbstractPresentationAttribute {

        @Override
        public String getIdentifier() {
            return "title";
        }

        /**
         * Adds one title per item in list order, which keeps output positions aligned with the
         * input list, as every serializer here does.
         */
        @Override
        public void insertValues(List<IPresentation> items, JSONCollection to) throws TeamRepositoryException {
            for (IPresentation cur : items) {
                to.add(cur.getTitle());
            }
        }
    }

    /**
     * Writes getAttributeId() under the key "attributeId".
     */
    private class AttributeIdAttribute extends AbstractPresentationAttribute {

        @Override
        public String getIdentifier() {
            return "attributeId";
        }

        @Override
        public void insertValues(List<IPresentation> items, JSONCollection to) throws TeamRepositoryException {
            for (IPresentation cur : items) {
                to.add(cur.getAttributeId());
            }
        }
    }

    /**
     * The JSON key "id" carries getOptionalId(), not getId(). The value of getId() is written
     * under "kind" by the next serializer.
     */
    private class OptionalIdAttribute extends AbstractPresentationAttribute {

        @Override
        public String getIdentifier() {
            return "id";
        }

        @Override
        public void insertValues(List<IPresentation> items, JSONCollection to) throws TeamRepositoryException {
            for (IPresentation cur : items) {
                to.add(cur.getOptionalId());
            }
        }
    }

    /**
     * Writes getId() under "kind", alongside the "id" key that holds the optional id.
     */
    private class KindIdAttribute extends AbstractPresentationAttribute {

        @Override
        public String getIdentifier() {
            return "kind";
        }

        @Override
        public void insertValues(List<IPresentation> items, JSONCollection to) throws TeamRepositoryException {
            for (IPresentation cur : items) {
                to.add(cur.getId());
            }
        }
    }

    /**
     * Writes each presentation's widget value as returned.
     */
    private class WidgetAttribute extends AbstractPresentationAttribute {

        @Override
        public String getIdentifier() {
            return "widget";
        }

        @Override
        public void insertValues(List<IPresentation> items, JSONCollection to) throws TeamRepositoryException {
            for (IPresentation cur : items) {
                to.add(cur.getWidget());
            }
        }
    }

    private class PropertiesAttribute extends AbstractPresentationAttribute {

        @Override
        public String getIdentifier() {
            return "property";
        }

        /**
         * Builds one JSONObject per presentation by copying every key/value pair, so
         * {"readonly":"true"} stays {"readonly":"true"}. The map is read directly, so this relies
         * on getProperties() returning a non-null map.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void insertValues(List<IPresentation> items, JSONCollection to) throws TeamRepositoryException {
            for (IPresentation cur : items) {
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
     * Shared base of the six serializers. As a non-static inner class it reaches the enclosing
     * service's getService to look up the Presentation item type, which is the only entry in its
     * applicable set.
     */
    private abstract class AbstractPresentationAttribute implements IAttributeSerializer<IPresentation> {
        private Set<ItemType> fApplicableTypes;

        public AbstractPresentationAttribute() {
            fApplicableTypes = Collections.singleton(getService(IItemService.class).getItemType(
                    "com.ibm.team.workitem.items:Presentation"));
        }

        public Collection<ItemType> getApplicableItemTypes() {
            return fApplicableTypes;
        }

        public abstract String getIdentifier();

        public abstract void insertValues(List<IPresentation> items, JSONCollection to) throws TeamRepositoryException;
    }

    /**
     * Returns new instances on each call, ordered title, id, kind, attributeId, widget, property.
     */
    public Collection<IAttributeSerializer<IPresentation>> getSerializers() throws TeamRepositoryException {
        return Arrays.asList(new TitleAttribute(), new OptionalIdAttribute(), new KindIdAttribute(),
                new AttributeIdAttribute(), new WidgetAttribute(), new PropertiesAttribute());
    }

    public Collection<IAttributeDeserializer<IPresentation>> getDeserializers() throws TeamRepositoryException {
        return null;
    }

}
