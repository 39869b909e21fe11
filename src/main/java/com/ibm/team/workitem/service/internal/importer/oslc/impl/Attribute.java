package com.ibm.team.workitem.service.internal.importer.oslc.impl;

import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.workitem.service.internal.importer.oslc.IAttribute;
import com.ibm.team.workitem.service.internal.importer.oslc.Identifiers;
import com.ibm.team.workitem.service.internal.importer.util.XMLHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Immutable holder for one OSLC-CM attribute description parsed from an Atom feed.
 */
public class Attribute implements IAttribute {
	private final String fDisplayName;
	private final String fOslcName;
	private final String fType;

	/**
	 * Constructor.
	 * 
	 * @param displayName
	 *            The human-readable name of the attribute.
	 * @param oslcName
	 *            The OSLC name of the attribute.
	 * @param type
	 *            The type of the attribute.
	 */
	public Attribute(String displayName, String oslcName, String type) {
		fDisplayName = displayName;
		fOslcName = oslcName;
		fType = type;
	}

	/**
	 * Creates the list of attributes from the given DOM Document. It is assumed
	 * at this point that the Document is a set of attributes in the form of an
	 * Atom+XML feed of OSLC-CM Attribute resources.
	 * 
	 * @param document
	 *            The DOM document containing an Atom+XML feed of the Attribute
	 *            resources.
	 * @return The list of IAttribute domain objects.
	 */
	public static List<IAttribute> createAttributes(Document document) {
		List<IAttribute> attributes = new ArrayList<IAttribute>();

		// getElementsByTagNameNS searches all descendants, so every Attribute element in the
		// document is collected in document order, however deeply nested.
		NodeList entries = document.getElementsByTagNameNS(
				"http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", Identifiers.ATTRIBUTE);

		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);

			// Missing child elements give whatever XMLHelper returns for absent content; no entry
			// is skipped, so the list size equals the element count.
			String displayName = XMLHelper.getTextContent(entry,
					DublinCoreIdentifiers.TITLE);
			String oslcName = XMLHelper.getTextContent(entry,
					"http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", Identifiers.QNAME);
			String type = XMLHelper.getTextContent(entry,
					"http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", Identifiers.TYPE);

			IAttribute attribute = new Attribute(displayName, oslcName, type);
			attributes.add(attribute);
		}

		return attributes;
	}

	public String getDisplayName() {
		return fDisplayName;
	}

	public String getOSLCName() {
		return fOslcName;
	}

	public String getType() {
		return fType;
	}
}
