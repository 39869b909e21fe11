// Stand-in for the host platform's JSON array: a list of JSON values (see JSONObject).
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	public JSONArray() {
	}

	public JSONArray(int initialCapacity) {
		super(initialCapacity);
	}

	/** Parses a JSON array; anything else is refused with an IOException. */
	public static JSONArray parse(Reader reader) throws IOException {
		Object value = JSONObject.parseAny(reader);
		if (!(value instanceof JSONArray))
			throw new IOException("JSON array expected"); //$NON-NLS-1$
		return (JSONArray) value;
	}

	public void serialize(Writer writer) throws IOException {
		serialize(writer, false);
	}

	public void serialize(Writer writer, boolean verbose) throws IOException {
		JSONObject.write(this, writer, verbose);
	}

	public String serialize(boolean verbose) throws IOException {
		StringWriter writer = new StringWriter();
		serialize(writer, verbose);
		return writer.toString();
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
