/*
 * Parses an OSLC services document into typed entries: homes, factories, creation and selection
 * dialogs, simple queries and filters. The constructor fills each list from namespaced elements,
 * reading the Dublin Core title and the OSLC URL of each element plus any id, default flag and
 * size hints from its attributes. Each entry is an immutable ServiceEntry subclass, and the
 * subclasses differ only in which of these values they keep and expose. Callers read the result
 * through getSimpleQuery and getDefaultFactory.
 */
package com.ibm.team.workitem.service.internal.importer.oslc.impl;

import com.ibm.team.calm.foundation.common.oslc.CALMIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.workitem.service.internal.importer.oslc.IServices;
import com.ibm.team.workitem.service.internal.importer.util.XMLHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Default ServicesDocument implementation
 * representation of a ServicesDocument
 *
 */
public class Services implements IServices{

	/**
	 * Tells the shared dialog parser which list a parsed dialog belongs to.
	 */
	private static enum DialogType{
		SELECTION, CREATION;
	}
	/**
	 * Each list keeps the elements in document order and is filled only while the constructor
	 * runs.
	 */
	private final List<Home> fHomes = new ArrayList<Home>();
	private final List<Factory> fFactories = new ArrayList<Factory>();
	private final List<Dialog> fCreationDialogs = new ArrayList<Dialog>();
	private final List<Dialog> fSelectionDialogs = new ArrayList<Dialog>();
	private final List<Query> fQueries = new ArrayList<Query>();
	private final List<Filter> fFilters = new ArrayList<Filter>();

	public Services(Document servicesDocument) {
		addHomes(servicesDocument);
		addFactories(servicesDocument);
		addDialogs(servicesDocument);
		addQueries(servicesDocument);
		addFilters(servicesDocument);
	}


	/**
	 * Returns the first simple query in document order, or null when the document declares none.
	 */
	public Query getSimpleQuery(){
		return fQueries.isEmpty() ? null : fQueries.get(0);
	}
	
	/**
	 * @return the first factory marked as default, otherwise the last factory
	 */
	public Factory getDefaultFactory(){
		if(this.fFactories.isEmpty()){
			return null;
		}
		Factory factory = null;
		// Example: for factories [A(false), B(true), C(true)] this returns B. For [A(false),
		// B(false)] the loop ends with B, the last one seen.
		for(int i=0; i< fFactories.size(); i++) {
			factory = fFactories.get(i);
			if(factory.getIsDefault()){
				return factory;
			}
		}
		return factory;
	}
	
	private void addFilters(Document servicesDocument) {
		// Each matched element becomes a Filter that keeps its title, URL and CALM id.
		NodeList filters = servicesDocument.getElementsByTagNameNS(OSLCIdentifiers.FACTORY.getNamespaceURI(), OSLCIdentifiers.FACTORY.getName());
		for(int i=0; i<filters.getLength(); i++){
			Element filter = (Element)filters.item(i);
			String title = XMLHelper.getTextContent(filter, DublinCoreIdentifiers.TITLE);
			String url = XMLHelper.getTextContent(filter, OSLCIdentifiers.URL);
			String id  = filter.getAttributeNS(CALMIdentifiers.ID.getNamespaceURI(), CALMIdentifiers.ID.getName());
			addFilter(title, url, id);
		}
		
	}


	private void addQueries(Document servicesDocument) {
		NodeList queries = servicesDocument.getElementsByTagNameNS(OSLCIdentifiers.SIMPLE_QUERY.getNamespaceURI(), OSLCIdentifiers.SIMPLE_QUERY.getName());
		for(int i=0; i<queries.getLength(); i++){
			Element query = (Element)queries.item(i);
			String title = XMLHelper.getTextContent(query, DublinCoreIdentifiers.TITLE);
			String url = XMLHelper.getTextContent(query, OSLCIdentifiers.URL);
			addQuery(title, url);
		}
		
	}


	private void addDialogs(Document servicesDocument) {
		NodeList selectionDialogs = servicesDocument.getElementsByTagNameNS(OSLCIdentifiers.SELECTION_DIALOG.getNamespaceURI(), OSLCIdentifiers.SELECTION_DIALOG.getName());
		addDialogs(selectionDialogs, DialogType.SELECTION);
		NodeList creationDialogs = servicesDocument.getElementsByTagNameNS(OSLCIdentifiers.CREATION_DIALOG.getNamespaceURI(), OSLCIdentifiers.CREATION_DIALOG.getName());
		addDialogs(creationDialogs, DialogType.CREATION);
	}


	/**
	 * Shared by both dialog kinds, which are written in the same form and differ only in the list
	 * they go to.
	 */
	private void addDialogs(NodeList dialogs, DialogType type) {
		for(int i=0; i<dialogs.getLength(); i++){
			Element factory = (Element)dialogs.item(i);
			String title = XMLHelper.getTextContent(factory, DublinCoreIdentifiers.TITLE);
			String url = XMLHelper.getTextContent(factory, OSLCIdentifiers.URL);
			String id  = factory.getAttributeNS(CALMIdentifiers.ID.getNamespaceURI(), CALMIdentifiers.ID.getName());
			// Boolean.valueOf is true only for "true" in any case. An absent attribute reads as an
			// empty string and gives false, never null.
			Boolean isDefault = Boolean.valueOf(factory.getAttributeNS(OSLCIdentifiers.DEFAULT.getNamespaceURI(), OSLCIdentifiers.DEFAULT.getName()));
			// Width and height hints are stored as the raw attribute strings, with no parsing to
			// numbers.
			String width = factory.getAttributeNS(OSLCIdentifiers.HINT_WIDTH.getNamespaceURI(), OSLCIdentifiers.HINT_WIDTH.getName());
			String height = factory.getAttributeNS(OSLCIdentifiers.HINT_HEIGHT.getNamespaceURI(), OSLCIdentifiers.HINT_HEIGHT.getName());
			switch(type){
			case SELECTION:
				addSelectionDialog(title, url, id, isDefault, width, height);break;
			case CREATION:
				addCreationDialog(title, url, id, isDefault, width, height);break;
			default: 
				break;
			}		
		}
		
	}


	private void addFactories(Document servicesDocument) {
		NodeList factories = servicesDocument.getElementsByTagNameNS(OSLCIdentifiers.FACTORY.getNamespaceURI(), OSLCIdentifiers.FACTORY.getName());
		for(int i=0; i<factories.getLength(); i++){
			Element factory = (Element)factories.item(i);
			String title = XMLHelper.getTextContent(factory, DublinCoreIdentifiers.TITLE);
			String url = XMLHelper.getTextContent(factory, OSLCIdentifiers.URL);
			String id  = factory.getAttributeNS(CALMIdentifiers.ID.getNamespaceURI(), CALMIdentifiers.ID.getName());
			// The flag is always non-null here, so getDefaultFactory can unbox it safely.
			Boolean isDefault = Boolean.valueOf(factory.getAttributeNS(OSLCIdentifiers.DEFAULT.getNamespaceURI(), OSLCIdentifiers.DEFAULT.getName()));
			addFactory(title, url, id, isDefault);
		}
		
	}


	private void addHomes(Document servicesDocument) {
		NodeList homes = servicesDocument.getElementsByTagNameNS(OSLCIdentifiers.HOME.getNamespaceURI(), OSLCIdentifiers.HOME.getName());
		for(int i=0; i<homes.getLength(); i++){
			Element home = (Element)homes.item(i);
			String title = XMLHelper.getTextContent(home, DublinCoreIdentifiers.TITLE);
			String url = XMLHelper.getTextContent(home, OSLCIdentifiers.URL);
			addHome(title, url);
		}

	}


	private void addHome(String title, String url) {
		fHomes.add(new Home(title, url));
	}


	private void addFactory(String title, String url, String id, Boolean isDefault) {
		fFactories.add(new Factory(title, url, id, isDefault));
	}


	private void addCreationDialog(String title, String url, String id, Boolean isDefault, String width, String height) {
		fCreationDialogs.add(new Dialog(title, url, id, isDefault, width, height));
	}
	
	
	private void addSelectionDialog(String title, String url, String id, Boolean isDefault, String width, String height) {
		fSelectionDialogs.add(new Dialog(title, url, id, isDefault, width, height));
	}

	private void addQuery(String title, String url) {
		fQueries.add(new Query(title, url));
	}

	private void addFilter(String title, String url, String id) {
		fFilters.add(new Filter(title, url, id));
	}

	/**
	 * An entry in the factory section of the service document
	 *
	 */
	public static class Factory extends ServiceEntry {

		/**
		 * The default flag given here is what getDefaultFactory checks when it picks a factory.
		 */
		public Factory(String title, String url, String id, Boolean isDefault) {
			super(title, url, id, isDefault);
		}
		
		public String getId() {
			return super.getId();
		}
		
		/**
		 * Widens the inherited protected getter to public. The same holds for getId in Factory,
		 * Filter and Dialog.
		 */
		public Boolean getIsDefault(){
			return super.getIsDefault();
		}
		
	}
	

	/**
	 * Keeps an id but no default flag, so its inherited getIsDefault returns null.
	 */
	public static class Filter extends ServiceEntry {

		public Filter(String title, String url, String id) {
			super(title, url, id, null);
		}
		
		public String getId() {
			return super.getId();
		}
	}

	/**
	 * Adds the width and height hints, which are kept as strings, to the common entry values.
	 */
	public static class Dialog extends ServiceEntry {
		private final String fWidth;
		private final String fHeight;
		
		
		public Dialog(String title, String url, String id, Boolean isDefault, String width, String height) {
			super(title, url, id,  isDefault);
			this.fWidth = width;
			this.fHeight = height;
		}
		
		/**
		 * @return the id
		 */
		public String getId() {
			return super.getId();
		}

		
		public Boolean getIsDefault(){
			return super.getIsDefault();
		}

		/**
		 * @return the width
		 */
		public String getWidth() {
			return fWidth;
		}

		/**
		 * @return the height
		 */
		public String getHeight() {
			return fHeight;
		}
	}

	/**
	 * Has no id or default flag, and neither protected getter is made public, so only the title
	 * and URL can be read from outside.
	 */
	public static class Home extends ServiceEntry {

		public Home(String title, String url) {
			super(title, url, null, null);
		}
	}

	/**
	 * Like Home, it keeps only the title and URL; getSimpleQuery returns the first of these.
	 */
	public static class Query extends ServiceEntry {
		public Query(String title, String url) {
			super(title, url, null, null);
		}
	}
	
	/**
	 * Shared immutable holder for the values every entry may carry. The id and default flag stay
	 * protected, so each subclass decides whether to expose them, and either may be null when a
	 * subclass passes null.
	 */
	public static class ServiceEntry {
		private final String fTitle;
		private final String fURL;
		private final String fId;
		private final Boolean fIsDefault;
		
		public ServiceEntry(String title, String url, String id, Boolean isDefault) {
			this.fTitle = title;
			this.fURL = url;
			this.fId = id;
			this.fIsDefault = isDefault;
		}
		
		/**
		 * @return the title
		 */
		public String getTitle() {
			return fTitle;
		}
		/**
		 * @return the url
		 */
		public String getURL() {
			return fURL;
		}
		
		protected String getId() {
			return fId;
		}
		
		protected Boolean getIsDefault(){
			return fIsDefault;
		}
	}

}
