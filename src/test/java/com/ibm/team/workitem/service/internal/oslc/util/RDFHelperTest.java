/*
 * Tests that RDFHelper converts a namespace-and-name Property to a Jena property and back, and
 * maps content types to the Jena language names used for reading and writing, rejecting any other
 * type.
 */
package com.ibm.team.workitem.service.internal.oslc.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.Property;

public class RDFHelperTest {

	@Test
	public void convertsPropertiesBothWays() {
		Model model = ModelFactory.createDefaultModel();
		// The Jena URI is the namespace followed directly by the name, and fromJena splits it back
		// into the same two parts.
		com.hp.hpl.jena.rdf.model.Property jena = RDFHelper.toJena(new Property("http://purl.org/dc/terms/", "title"), model); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("http://purl.org/dc/terms/title", jena.getURI()); //$NON-NLS-1$
		Property back = RDFHelper.fromJena(jena);
		assertEquals("http://purl.org/dc/terms/", back.getNamespaceURI()); //$NON-NLS-1$
		assertEquals("title", back.getName()); //$NON-NLS-1$
	}

	@Test
	public void mapsContentTypesToLanguages() {
		// Media-type parameters such as charset do not stop the Turtle match.
		assertEquals(RDFHelper.TURTLE, RDFHelper.toReadLanguage(new ContentType("application/x-turtle;charset=UTF-8"))); //$NON-NLS-1$
		assertEquals(RDFHelper.N3, RDFHelper.toWriteLanguage(ContentType.N3));
		assertEquals(RDFHelper.RDF_XML, RDFHelper.toWriteLanguage(ContentType.RDF));
		assertEquals(RDFHelper.RDF_XML, RDFHelper.toReadLanguage(ContentType.XML));
		// For XML_APP the write language is its own name, not RDF_XML.
		assertEquals("RDF/XML-OSLC", RDFHelper.toWriteLanguage(ContentType.XML_APP)); //$NON-NLS-1$
	}

	@Test(expected = IllegalStateException.class)
	public void rejectsOtherContentTypes() {
		RDFHelper.toReadLanguage(new ContentType("text/html")); //$NON-NLS-1$
	}
}
