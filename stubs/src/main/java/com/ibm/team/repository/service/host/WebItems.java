// Stand-in for the host platform's web item service (IItemService): the web item types, one per
// identifier ("<namespace>:<name>", e.g. "com.ibm.team.workitem.items:Tab"), that the attribute and
// item type providers name. Reached through PlatformProxy, as the other platform services. It
// collects the declared item type and attribute providers and serves their items over HTTP (serve).
package com.ibm.team.repository.service.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IStatus;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.rtc.common.internal.service.web.items.AttributeInfo;
import com.ibm.team.rtc.common.internal.service.web.items.Handle;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeDeserializer;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeProvider;
import com.ibm.team.rtc.common.internal.service.web.items.IAttributeSerializer;
import com.ibm.team.rtc.common.internal.service.web.items.IItemResolver;
import com.ibm.team.rtc.common.internal.service.web.items.IItemTypeProvider;
import com.ibm.team.rtc.common.internal.service.web.items.IItemWriter;
import com.ibm.team.rtc.common.internal.service.web.items.ItemType;
import com.ibm.team.rtc.common.internal.service.web.items.JSONCollection;

public class WebItems {

	private final Map<String, ItemType> fTypes = new HashMap<String, ItemType>();

	/** The item type of the identifier, the same object for each call. */
	public synchronized ItemType getItemType(String identifier) {
		ItemType type = fTypes.get(identifier);
		if (type == null)
			fTypes.put(identifier, type = new ItemType(identifier));
		return type;
	}

	private final List<IItemTypeProvider> fTypeProviders = new ArrayList<IItemTypeProvider>();
	private final List<IAttributeProvider<?>> fAttributeProviders = new ArrayList<IAttributeProvider<?>>();

	/** Collects a declared service that provides web item types (resolvers, writers) or attributes (serializers, deserializers). */
	public synchronized void addProvider(Object service) {
		if (service instanceof IItemTypeProvider)
			fTypeProviders.add((IItemTypeProvider) service);
		if (service instanceof IAttributeProvider)
			fAttributeProviders.add((IAttributeProvider<?>) service);
	}

	/**
	 * Serves <item type id>?id=..&attribute=.. (ids and attributes repeated): GET reads the items with
	 * the resolver of the type and answers a JSON array, one object per item read, of each attribute
	 * as its serializer for the type writes it; POST reads them for writing, sets the attributes of
	 * the JSON object in the body (attribute id: array of values, one per id) with their
	 * deserializers, saves them with the type's writer and answers its status (severity, message).
	 */
	@SuppressWarnings("unchecked")
	public void serve(String itemTypeId, HttpServletRequest req, HttpServletResponse resp) throws TeamRepositoryException, IOException {
		boolean write = "POST".equals(req.getMethod()); //$NON-NLS-1$
		if (!write && !"GET".equals(req.getMethod())) { //$NON-NLS-1$
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		List<Handle> handles = new ArrayList<Handle>();
		for (String id : values(req, "id")) //$NON-NLS-1$
			handles.add(Handle.itemHandle(itemTypeId, id));
		JSONObject body = write ? JSONObject.parse(req.getReader()) : null;
		List<AttributeInfo> attributes = new ArrayList<AttributeInfo>();
		for (String attribute : write ? body.keySet() : Arrays.asList(values(req, "attribute"))) //$NON-NLS-1$
			attributes.add(new AttributeInfo(attribute));
		IItemResolver<Object> resolver = null;
		for (IItemTypeProvider provider : providers(fTypeProviders))
			for (IItemResolver<?> candidate : provider.getItemResolvers())
				if (candidate.getApplicableItemTypeIds().contains(itemTypeId))
					resolver = (IItemResolver<Object>) candidate;
		if (resolver == null)
			throw new ItemNotFoundException("No item type " + itemTypeId); //$NON-NLS-1$
		List<Object> items = resolver.readItems(handles, attributes, write);
		JSONObject status = new JSONObject();
		JSONArray answer = new JSONArray();
		if (write) {
			for (AttributeInfo attribute : attributes)
				((IAttributeDeserializer<Object>) attribute(itemTypeId, attribute.getIdentifier(), true)).deserializeValues((JSONArray) body.get(attribute.getIdentifier()), items);
			IItemWriter<Object> writer = null;
			for (IItemTypeProvider provider : providers(fTypeProviders))
				if (provider.getItemWriters() != null) // a provider may give null for none
					for (IItemWriter<?> candidate : provider.getItemWriters())
						if (candidate.getApplicableItemTypeIds().contains(itemTypeId))
							writer = (IItemWriter<Object>) candidate;
			if (writer == null)
				throw new TeamRepositoryException("Items of " + itemTypeId + " are not written"); //$NON-NLS-1$ //$NON-NLS-2$
			IStatus saved = writer.writeItems(items);
			status.put("severity", Integer.valueOf(saved.getSeverity())); //$NON-NLS-1$
			status.put("message", saved.getMessage()); //$NON-NLS-1$
		} else {
			for (int i = 0; i < items.size(); i++)
				answer.add(new JSONObject());
			for (AttributeInfo attribute : attributes) {
				JSONCollection values = new JSONCollection();
				((IAttributeSerializer<Object>) attribute(itemTypeId, attribute.getIdentifier(), false)).insertValues(items, values);
				for (int i = 0; i < items.size(); i++)
					((JSONObject) answer.get(i)).put(attribute.getIdentifier(), json(values.getValues().get(i)));
			}
		}
		resp.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
		resp.getWriter().write(write ? status.serialize() : answer.serialize(false));
	}

	private synchronized <T> List<T> providers(List<T> providers) {
		return new ArrayList<T>(providers);
	}

	/**
	 * The serializer (or deserializer) of the attribute for the item type, from the providers; where
	 * several are given, the last (as in a map by identifier); a TeamRepositoryException names a missing one.
	 */
	private Object attribute(String itemTypeId, String identifier, boolean deserializer) throws TeamRepositoryException {
		Object found = null;
		for (IAttributeProvider<?> provider : providers(fAttributeProviders)) {
			Collection<?> candidates = deserializer ? provider.getDeserializers() : provider.getSerializers();
			for (Object candidate : candidates == null ? Collections.emptyList() : candidates) { // a provider may give null for none
				String id = deserializer ? ((IAttributeDeserializer<?>) candidate).getIdentifier() : ((IAttributeSerializer<?>) candidate).getIdentifier();
				Collection<ItemType> types = deserializer ? ((IAttributeDeserializer<?>) candidate).getApplicableItemTypes() : ((IAttributeSerializer<?>) candidate).getApplicableItemTypes();
				for (ItemType type : types)
					if (identifier.equals(id) && type.getIdentifier().equals(itemTypeId))
						found = candidate;
			}
		}
		if (found != null)
			return found;
		throw new TeamRepositoryException("No " + (deserializer ? "writable " : "") + "attribute " + identifier + " of " + itemTypeId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	private static String[] values(HttpServletRequest req, String name) {
		String[] values = req.getParameterValues(name);
		return values == null ? new String[0] : values;
	}

	/** The value as JSON: JSON values as they are, an item handle as its item id, anything else as its text. */
	private static Object json(Object value) {
		if (value instanceof java.util.Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				object.put(String.valueOf(entry.getKey()), json(entry.getValue()));
			return object;
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object element : (Collection<?>) value)
				array.add(json(element));
			return array;
		}
		if (value instanceof IItemHandle)
			return ((IItemHandle) value).getItemId().getUuidValue();
		if (value instanceof java.util.Date)
			return Long.valueOf(((java.util.Date) value).getTime());
		return value == null || JSONObject.isValidObject(value) ? value : value.toString();
	}
}
