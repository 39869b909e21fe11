/*
 * Collects writer properties and an error handler, and on each write asks the model for a fresh
 * abbreviated RDF/XML writer, replays the collected settings onto it and delegates the output to
 * it; a null base falls back to the request URI.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import java.io.OutputStream;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFErrorHandler;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.team.workitem.service.internal.oslc.util.RDFHelper;

/**
 * Writes a model as abbreviated RDF/XML for a request: the request URI is the base of the
 * document, references stay absolute and nonconforming URIs are allowed.
 */
public class RdfXmlAbbreviatedWriter implements RDFWriter {

	private final String fRequestUri;
	/**
	 * Insertion ordered, so the settings reach each writer in the order they were set; a
	 * setProperty call with the same key replaces a constructor default.
	 */
	private final Map<String, Object> fProperties = new LinkedHashMap<String, Object>();
	private RDFErrorHandler fErrorHandler;

	public RdfXmlAbbreviatedWriter(String requestUri) {
		fRequestUri = requestUri;
		fProperties.put("allowBadURIs", Boolean.TRUE); //$NON-NLS-1$
		fProperties.put("relativeURIs", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private RDFWriter createWriter(Model model) {
		RDFWriter writer = model.getWriter(RDFHelper.RDF_XML_ABBREV);
		for (Map.Entry<String, Object> property : fProperties.entrySet())
			writer.setProperty(property.getKey(), property.getValue());
		if (fErrorHandler != null)
			writer.setErrorHandler(fErrorHandler);
		return writer;
	}

	@Override
	public void write(Model model, Writer out, String base) {
		createWriter(model).write(model, out, base != null ? base : fRequestUri);
	}

	@Override
	public void write(Model model, OutputStream out, String base) {
		createWriter(model).write(model, out, base != null ? base : fRequestUri);
	}

	@Override
	public Object setProperty(String propName, Object propValue) {
		// Returns the previous value under the key, or null if there was none; the new value
		// reaches a writer only on the next write.
		return fProperties.put(propName, propValue);
	}

	@Override
	public RDFErrorHandler setErrorHandler(RDFErrorHandler errHandler) {
		RDFErrorHandler old = fErrorHandler;
		fErrorHandler = errHandler;
		return old;
	}
}
