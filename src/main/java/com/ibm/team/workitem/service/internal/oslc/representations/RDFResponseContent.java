/*
 * Serializes an RDF model to a stream in the language derived from the content type. The
 * RDF/XML-OSLC language uses RdfXmlAbbreviatedWriter built with the request URI; other languages
 * use the model's own Jena writer.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.workitem.service.internal.oslc.resources.SimpleResponseContent;
import com.ibm.team.workitem.service.internal.oslc.util.RDFHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class RDFResponseContent extends SimpleResponseContent {

	public static final String RDF_XML_ABBREV_LANG = "RDF/XML-OSLC";

	private final Model fModel;
	private final String fRequestUri;

	public RDFResponseContent(String requestUri, Model model, ContentType contentType, Charset charset) {
		super(contentType, charset, null);
		fModel = model;
		fRequestUri = requestUri;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException {
		RDFWriter writer;
		String language = RDFHelper.toWriteLanguage(getContentType());
		if (RDF_XML_ABBREV_LANG.equals(language)) {
			writer = new RdfXmlAbbreviatedWriter(fRequestUri);
		} else {
			writer = fModel.getWriter(language);
			// Set so that invalid URIs in the model do not stop serialization.
			writer.setProperty("allowBadURIs", Boolean.TRUE); //$NON-NLS-1$
		}
		writer.write(fModel, outputStream, null);
	}
}
