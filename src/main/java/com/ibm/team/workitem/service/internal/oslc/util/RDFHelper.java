package com.ibm.team.workitem.service.internal.oslc.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.Property;

/**
 * Utilities for converting between Jena and CALM properties and for mapping
 * content types to RDF languages.
 */
public class RDFHelper {

	public static final String RDF_XML = "RDF/XML"; //$NON-NLS-1$

	public static final String RDF_XML_ABBREV = "RDF/XML-ABBREV"; //$NON-NLS-1$

	public static final String TURTLE = "TURTLE"; //$NON-NLS-1$

	public static final String N3 = "N3"; //$NON-NLS-1$

	/*
	 * Converts a Jena property into a CALM property.
	 */
	public static Property fromJena(com.hp.hpl.jena.rdf.model.Property aProperty) {
		return new Property(aProperty.getNameSpace(), aProperty.getLocalName());
	}

	/*
	 * Converts a CALM property into a Jena property of the given model.
	 */
	public static com.hp.hpl.jena.rdf.model.Property toJena(Property aProperty, Model aModel) {
		return aModel.createProperty(aProperty.getNamespaceURI(), aProperty.getName());
	}

	public static String toReadLanguage(ContentType contentType) {
		// Turtle and its provisional content type both map to the same Jena language name.
		if (ContentType.TURTLE.sameMimeType(contentType) || ContentType.TURTLE_PROV.sameMimeType(contentType)) {
			return "TURTLE"; //$NON-NLS-1$
		} else if (ContentType.N3.sameMimeType(contentType)) {
			return "N3"; //$NON-NLS-1$
		} else if (ContentType.RDF.sameMimeType(contentType)) {
			return "RDF/XML"; //$NON-NLS-1$
		} else if (ContentType.XML.sameMimeType(contentType)	|| ContentType.XML_APP.sameMimeType(contentType)) {
			return "RDF/XML"; //$NON-NLS-1$
		} else 
			throw new IllegalStateException(contentType.getValue());
	}
	
	public static String toWriteLanguage(ContentType contentType) {
		if (ContentType.TURTLE.sameMimeType(contentType) || ContentType.TURTLE_PROV.sameMimeType(contentType)) {
			return "TURTLE"; //$NON-NLS-1$
		} else if (ContentType.N3.sameMimeType(contentType)) {
			return "N3"; //$NON-NLS-1$
		} else if (ContentType.RDF.sameMimeType(contentType)) {
			return "RDF/XML"; //$NON-NLS-1$
		} 
		
		// For writing, plain XML content types map to a separate "RDF/XML-OSLC" writer name rather
		// than "RDF/XML", so reading and writing the same XML content type use different language
		// names.
		if (ContentType.XML.sameMimeType(contentType)	|| ContentType.XML_APP.sameMimeType(contentType)) {
			return "RDF/XML-OSLC";
		} else 
			throw new IllegalStateException(contentType.getValue()); 	
	}
}
