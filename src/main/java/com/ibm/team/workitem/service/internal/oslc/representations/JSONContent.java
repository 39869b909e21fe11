/*
 * Writes one JSON value to a response stream in the content's charset. Arrays and objects
 * serialize themselves, pretty-printed or compact. Any other value is written as its toString
 * text, and null as the literal null.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.workitem.service.internal.oslc.resources.SimpleResponseContent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class JSONContent extends SimpleResponseContent {

	private final Object fJsonObject;
	private final boolean fPretty;
	
	public JSONContent(ContentType contentType, Charset charset, Object jsonObject, boolean pretty) {
		super(contentType, charset, null);
		this.fJsonObject = jsonObject;
		this.fPretty = pretty;
	}

	public void write(OutputStream out) throws IOException {
		final BufferedOutputStream buffered = new BufferedOutputStream(out);
		final OutputStreamWriter writer = new OutputStreamWriter(buffered, getCharset());
		
		if (fJsonObject instanceof JSONArray) {
			final JSONArray array = (JSONArray) fJsonObject;
			array.serialize(writer, fPretty);
		} else if (fJsonObject instanceof JSONObject) {
			final JSONObject object = (JSONObject) fJsonObject;
			object.serialize(writer, fPretty);
		} else {
			// Scalars are written exactly as toString gives them, so a Long 42 becomes 42.
			writer.append(fJsonObject == null ? "null" : fJsonObject.toString());
		}
		
		// The flush pushes the writer's pending characters and the BufferedOutputStream's bytes
		// through to out. Neither wrapper is closed, so the caller's stream stays open.
		writer.flush();
	}
}
