// Stand-in for the host platform's JSON object: an ordered map of names to values (String, Number,
// Boolean, null, JSONObject, JSONArray). Parsing and writing hand on to Jackson from Maven Central.
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONObject extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	static final ObjectMapper MAPPER = new ObjectMapper().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

	/** Parses a JSON object; anything else is refused with an IOException. */
	public static JSONObject parse(Reader reader) throws IOException {
		Object value = parseAny(reader);
		if (!(value instanceof JSONObject))
			throw new IOException("JSON object expected"); //$NON-NLS-1$
		return (JSONObject) value;
	}

	/** Parses any JSON value: an object, an array or a simple value. */
	public static Object parseAny(Reader reader) throws IOException {
		try {
			return convert(MAPPER.readValue(reader, Object.class));
		} catch (com.fasterxml.jackson.core.JacksonException e) {
			throw new IOException(e.getOriginalMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	static Object convert(Object value) {
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet())
				object.put(entry.getKey(), convert(entry.getValue()));
			return object;
		}
		if (value instanceof List) {
			JSONArray array = new JSONArray();
			for (Object element : (List<Object>) value)
				array.add(convert(element));
			return array;
		}
		return value;
	}

	/** True for the values a JSON object or array may hold. */
	public static boolean isValidObject(Object value) {
		return value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof JSONObject || value instanceof JSONArray;
	}

	public void serialize(Writer writer) throws IOException {
		serialize(writer, false);
	}

	public void serialize(Writer writer, boolean verbose) throws IOException {
		write(this, writer, verbose);
	}

	public String serialize() throws IOException {
		return serialize(false);
	}

	public String serialize(boolean verbose) throws IOException {
		StringWriter writer = new StringWriter();
		serialize(writer, verbose);
		return writer.toString();
	}

	static void write(Object value, Writer writer, boolean verbose) throws IOException {
		(verbose ? MAPPER.writerWithDefaultPrettyPrinter() : MAPPER.writer()).writeValue(writer, value);
		writer.flush();
	}

	@Override
	public String toString() {
		try {
			return serialize(false);
		} catch (IOException e) {
			return super.toString();
		}
	}
}
