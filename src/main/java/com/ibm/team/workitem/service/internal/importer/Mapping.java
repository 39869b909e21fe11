package com.ibm.team.workitem.service.internal.importer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Thin wrapper over a HashMap, so iteration order is unspecified, null keys and values are
 * allowed, and put replaces an earlier value for the same key.
 */
public class Mapping<K, V> {
	private Map<K, V> fMap;
	
	public Mapping() {
		fMap = new HashMap<K, V>();
	}
	
	/**
	 * Returns the live key view, so removing from it also removes the mapping.
	 */
	public Collection<K> keySet() {
		return fMap.keySet();
	}
	
	public Collection<V> values() {
		return fMap.values();
	}
	
	public boolean containsKey(K key) {
		return fMap.containsKey(key);
	}
	
	public void put(K key, V value) {
		fMap.put(key, value);
	}
	
	public V get(K key) {
		return fMap.get(key);
	}

	public int size() {
		return fMap.size();
	}
	
	/**
	 * Removing a key that is absent has no effect and reports nothing.
	 */
	public void remove(K key) {
		fMap.remove(key);
	}
	
	/***
	 * Maps the project area to the according attribute mapping
	 * 
	 *
	 */
	public static class ProjectAreaAttributeMapping extends Mapping<String, AttributeMapping> {}
	
	/***
	 * Mapping of email attribute names to attribute names in the web service
	 * Maps from emailAttribute to the attribute of the web service
	 * 
	 *
	 */
	public static class AttributeMapping extends Mapping<String, Attribute> {}
	
	/***
	 * Mapping from attribute names to values
	 * Maps from emailAttribute value to defined attribute value
	 * 
	 *
	 */
	public static class ValueMapping extends Mapping<String, String> {}
	
	/***
	 * Mapping from project names to servers
	 * Maps from the server name connected to the project handler to the projects allowed in this project handler
	 *
	 */
	public static class ServiceMapping extends Mapping<String, String> {}
	
	/***
	 * Mapping from email addresses to contributor
	 * Maps from an email address to the according contributor
	 * 
	 *
	 */
	public static class EmailContributorMapping extends Mapping<String, String> {}
	
	/***
	 * Mapping of projects to defaults impacting missing and @new fields
	 * Maps the project area to an project specific factory
	 * 
	 *
	 */
	public static class DefaultWorkItemFactoryMapping extends Mapping<String, String> {}
	
	/**
	 * Like the other subclasses, this only fixes the type parameters and adds no behaviour.
	 */
	public static class ProjectAreaMapping extends Mapping<String, String> {}
}
