package com.ibm.team.workitem.service.internal.importer.oslc.impl;

import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.workitem.service.internal.importer.oslc.ICategory;
import com.ibm.team.workitem.service.internal.importer.oslc.Identifiers;
import com.ibm.team.workitem.service.internal.importer.util.XMLHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents an OSLC Category.
 */
public class Category implements ICategory {

	private final String fCategoryURL;
	private final String fName;
	private final String fHierarchicalName;
	
	/**
	 * Constructor.
	 * @param categoryURL The category resource URL; this can be passed in to a factory interface to create a work item with this category.
	 * @param name The category name.
	 * @param hierarchicalName The hierarchical category name.
	 */
	public Category(String categoryURL, String name, String hierarchicalName) {
		fCategoryURL = categoryURL;
		fName = name;
		fHierarchicalName = hierarchicalName;
	}
	
	/**
	 * Creates the list of categories from the given DOM Document.
	 * It is assumed at this point that the Document is a set of categories in the form
	 * of an Atom+XML feed of OSLC-CM Category resources.
	 * @param categoryDocument The DOM document containing an Atom+XML feed of the Category resources.
	 * @return The list of ICategory domain objects.
	 */
	public static List<ICategory> createCategories(Document categoryDocument) {
		List<ICategory> categories = new ArrayList<ICategory>();

		// Collects every Category element in the RTC CM namespace at any depth, one Category per
		// element, duplicates included.
		NodeList entries = categoryDocument.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", Identifiers.CATEGORY);
		
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			
			String title = XMLHelper.getTextContent(entry, DublinCoreIdentifiers.TITLE);
			String hierarchicalName = XMLHelper.getTextContent(entry, "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", Identifiers.HIERARCHICAL_NAME);
			// The URL comes from the rdf:resource attribute on the element itself; getAttributeNS
			// returns an empty string, not null, when it is absent.
			String categoryURL = entry.getAttributeNS(
					RDFIdentifiers.RESOURCE.getNamespaceURI(),
					RDFIdentifiers.RESOURCE.getName());
			
			ICategory category = new Category(categoryURL, title, hierarchicalName);
			categories.add(category);
		}

		return categories;
	}
	
	public String getCategoryURL() {
		return fCategoryURL;
	}

	public String getName() {
		return fName;
	}
	
	public String getHierarchicalName() {
		return fHierarchicalName;
	}
	
	/**
	 * @return Always null.
	 */
	public static String getNameFromHierarchicalName() {
		return null;
	}
}
