// Stand-in for the host platform's HTTP routing: /service/<interface>/<path> goes to the service that
// provides the interface: a raw service's perform_<METHOD>(path, request, response), or a REST
// service's <method><Name>(Parms<Name>) with the Parms' public fields filled from the request
// parameters and the answer written as JSON.
package com.ibm.team.repository.service.host;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.TeamRawService;

class ServiceDispatcher {

	private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.registerModule(new com.fasterxml.jackson.databind.module.SimpleModule().setSerializerModifier(new HostItems())
					.addSerializer(com.ibm.team.repository.common.UUID.class, new com.fasterxml.jackson.databind.ser.std.ToStringSerializer()));

	/**
	 * A host item (an answer that is an item, not a DTO) is written by its getters, less those that
	 * lead back into items (its item type, its working copy, its handle); an item nested in it is
	 * written as its handle: item id and state id. Ids are written as their uuid values.
	 */
	private static class HostItems extends com.fasterxml.jackson.databind.ser.BeanSerializerModifier {

		@Override
		public java.util.List<com.fasterxml.jackson.databind.ser.BeanPropertyWriter> changeProperties(com.fasterxml.jackson.databind.SerializationConfig config,
				com.fasterxml.jackson.databind.BeanDescription beanDesc, java.util.List<com.fasterxml.jackson.databind.ser.BeanPropertyWriter> properties) {
			if (com.ibm.team.repository.common.IItemHandle.class.isAssignableFrom(beanDesc.getBeanClass()))
				properties.removeIf(p -> com.ibm.team.repository.common.IItemType.class.isAssignableFrom(p.getType().getRawClass())
						|| "workingCopy".equals(p.getName()) || "itemHandle".equals(p.getName())); //$NON-NLS-1$ //$NON-NLS-2$
			return properties;
		}

		@Override
		public com.fasterxml.jackson.databind.JsonSerializer<?> modifySerializer(com.fasterxml.jackson.databind.SerializationConfig config,
				com.fasterxml.jackson.databind.BeanDescription beanDesc, com.fasterxml.jackson.databind.JsonSerializer<?> serializer) {
			if (!com.ibm.team.repository.common.IItemHandle.class.isAssignableFrom(beanDesc.getBeanClass()))
				return serializer;
			@SuppressWarnings("unchecked")
			com.fasterxml.jackson.databind.JsonSerializer<Object> item = (com.fasterxml.jackson.databind.JsonSerializer<Object>) serializer;
			return new HandleOrItem(item);
		}
	}

	/** Writes an item whole at the top of the answer (or in its top array), and as its handle elsewhere. */
	private static class HandleOrItem extends com.fasterxml.jackson.databind.ser.std.StdSerializer<Object> implements com.fasterxml.jackson.databind.ser.ResolvableSerializer {

		private final com.fasterxml.jackson.databind.JsonSerializer<Object> fItem;

		HandleOrItem(com.fasterxml.jackson.databind.JsonSerializer<Object> item) {
			super(Object.class);
			fItem = item;
		}

		@Override
		public void resolve(com.fasterxml.jackson.databind.SerializerProvider provider) throws com.fasterxml.jackson.databind.JsonMappingException {
			if (fItem instanceof com.fasterxml.jackson.databind.ser.ResolvableSerializer)
				((com.fasterxml.jackson.databind.ser.ResolvableSerializer) fItem).resolve(provider);
		}

		@Override
		public void serialize(Object value, com.fasterxml.jackson.core.JsonGenerator gen, com.fasterxml.jackson.databind.SerializerProvider provider) throws IOException {
			com.fasterxml.jackson.core.JsonStreamContext context = gen.getOutputContext();
			if (context.inRoot() || context.inArray() && context.getParent().inRoot()) {
				fItem.serialize(value, gen, provider);
				return;
			}
			com.ibm.team.repository.common.IItemHandle handle = (com.ibm.team.repository.common.IItemHandle) value;
			gen.writeStartObject();
			gen.writeStringField("itemId", handle.getItemId() == null ? null : handle.getItemId().getUuidValue()); //$NON-NLS-1$
			gen.writeStringField("stateId", handle.getStateId() == null ? null : handle.getStateId().getUuidValue()); //$NON-NLS-1$
			gen.writeEndObject();
		}
	}

	private final Map<String, Object> fServices;

	ServiceDispatcher(Map<String, Object> services) {
		fServices = services;
	}

	void dispatch(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo().replaceFirst("^/", ""); //$NON-NLS-1$ //$NON-NLS-2$
		int slash = path.indexOf('/');
		String serviceName = slash < 0 ? path : path.substring(0, slash);
		String rest = slash < 0 ? "" : path.substring(slash + 1); //$NON-NLS-1$
		Object service = fServices.get(serviceName);
		AbstractService.setRequestRepositoryURL(req.getScheme() + "://" + req.getServerName() + ':' + req.getServerPort() + req.getContextPath() + '/'); //$NON-NLS-1$
		com.ibm.team.repository.service.internal.TeamServiceContext.setCurrent(new com.ibm.team.repository.service.internal.TeamServiceContext(req));
		AbstractService.setClientLocales(java.util.Collections.list(req.getLocales()));
		if (req.getCharacterEncoding() == null) // a body that names no charset (an OSLC 1.0 media type) is read as UTF-8, as the services decode its query with the request's encoding
			req.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		try {
			if (service instanceof TeamRawService) {
				Method perform;
				try {
					perform = service.getClass().getMethod("perform_" + req.getMethod(), String.class, HttpServletRequest.class, HttpServletResponse.class); //$NON-NLS-1$
				} catch (NoSuchMethodException e) {
					resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
					return;
				}
				perform.invoke(service, rest, applicationRequest(req), resp);
			} else if (service instanceof ITeamRestService) {
				callRestMethod(service, rest, req, resp);
			} else if (PlatformProxy.unwrap(service) instanceof WebItems) { // the web item service: <item type id>?id=..&attribute=..
				try {
					((WebItems) PlatformProxy.unwrap(service)).serve(rest, req, resp);
				} catch (TeamRepositoryException e) {
					sendError(resp, e);
				}
			} else {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No service " + serviceName); //$NON-NLS-1$
			}
		} catch (InvocationTargetException e) {
			sendError(resp, e.getCause());
		} catch (ReflectiveOperationException | RuntimeException e) {
			sendError(resp, e);
		}
	}

	private void callRestMethod(Object service, String name, HttpServletRequest req, HttpServletResponse resp) throws IOException, ReflectiveOperationException {
		String methodName = req.getMethod().toLowerCase(Locale.ENGLISH) + (name.isEmpty() ? "" : Character.toUpperCase(name.charAt(0)) + name.substring(1)); //$NON-NLS-1$
		Method method = null;
		for (Method candidate : service.getClass().getMethods())
			if (candidate.getName().equals(methodName) && candidate.getParameterCount() <= 1)
				method = candidate;
		if (method == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No method " + methodName); //$NON-NLS-1$
			return;
		}
		Object result;
		if (method.getParameterCount() == 1) {
			Object parms = method.getParameterTypes()[0].getDeclaredConstructor().newInstance();
			fill(parms, req);
			result = method.invoke(service, parms);
		} else {
			result = method.invoke(service);
		}
		String accept = req.getHeader("Accept"); //$NON-NLS-1$
		if (accept != null && accept.contains("xml") && !accept.contains("json")) { //$NON-NLS-1$ //$NON-NLS-2$
			// a client asking for XML gets the same tree as the JSON answer: an element per field, one per array entry
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
			com.fasterxml.jackson.databind.JsonNode tree = MAPPER.valueToTree(result); // a list: its entries as values in one root
			writeXml(xml, "response", tree.isArray() ? MAPPER.createObjectNode().set("values", tree) : tree); //$NON-NLS-1$ //$NON-NLS-2$
			resp.setContentType("application/xml;charset=UTF-8"); //$NON-NLS-1$
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getOutputStream().write(xml.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return;
		}
		byte[] json = MAPPER.writeValueAsBytes(result); // whole before the status, so that a failure is answered as one
		resp.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getOutputStream().write(json);
	}

	private static void writeXml(StringBuilder xml, String name, com.fasterxml.jackson.databind.JsonNode node) {
		if (node.isArray()) {
			for (com.fasterxml.jackson.databind.JsonNode each : node)
				writeXml(xml, name, each);
			return;
		}
		xml.append('<').append(name).append('>');
		if (node.isObject()) {
			for (java.util.Iterator<Map.Entry<String, com.fasterxml.jackson.databind.JsonNode>> fields = node.fields(); fields.hasNext();) {
				Map.Entry<String, com.fasterxml.jackson.databind.JsonNode> field = fields.next();
				writeXml(xml, field.getKey(), field.getValue());
			}
		} else if (!node.isNull()) {
			xml.append(node.asText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		}
		xml.append("</").append(name).append('>'); //$NON-NLS-1$
	}

	/** Sets each public field of the Parms object from the request parameter of its name. */
	static void fill(Object parms, HttpServletRequest req) throws IllegalAccessException {
		for (Field field : parms.getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
				continue;
			String[] values = req.getParameterValues(field.getName());
			if (values == null)
				continue;
			Class<?> type = field.getType();
			if (type.isArray()) {
				Object array = Array.newInstance(type.getComponentType(), values.length);
				for (int i = 0; i < values.length; i++)
					Array.set(array, i, convert(values[i], type.getComponentType()));
				field.set(parms, array);
			} else {
				field.set(parms, convert(values[0], type));
			}
		}
	}

	private static Object convert(String value, Class<?> type) {
		if (type == String.class || type == Object.class)
			return value;
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(value);
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(value);
		if (type == long.class || type == Long.class)
			return Long.valueOf(value);
		if (type == double.class || type == Double.class)
			return Double.valueOf(value);
		throw new IllegalArgumentException("Unsupported parameter type " + type.getName()); //$NON-NLS-1$
	}

	private static void sendError(HttpServletResponse resp, Throwable t) throws IOException {
		int status = t instanceof ItemNotFoundException ? HttpServletResponse.SC_NOT_FOUND
				: t instanceof TeamRepositoryException || t instanceof IllegalArgumentException ? HttpServletResponse.SC_BAD_REQUEST
				: HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		if (resp.isCommitted())
			return;
		resp.reset();
		resp.setStatus(status);
		resp.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
		Map<String, String> error = new LinkedHashMap<String, String>();
		error.put("errorClass", t.getClass().getName()); //$NON-NLS-1$
		error.put("errorMessage", t.getMessage()); //$NON-NLS-1$
		MAPPER.writeValue(resp.getOutputStream(), error);
	}

	/**
	 * The request as the host's application servlet sees it: its path info is the path below the
	 * repository URL as it was asked (service/<interface>/..., or oslc/... under the alias that routes it).
	 */
	static HttpServletRequest applicationRequest(HttpServletRequest req) {
		HttpServletRequest asked = req instanceof javax.servlet.http.HttpServletRequestWrapper ? (HttpServletRequest) ((javax.servlet.http.HttpServletRequestWrapper) req).getRequest() : req;
		return new javax.servlet.http.HttpServletRequestWrapper(req) {
			@Override
			public String getServletPath() {
				return ""; //$NON-NLS-1$
			}

			@Override
			public String getPathInfo() {
				return asked.getServletPath() + (asked.getPathInfo() == null ? "" : asked.getPathInfo()); //$NON-NLS-1$
			}
		};
	}
}
