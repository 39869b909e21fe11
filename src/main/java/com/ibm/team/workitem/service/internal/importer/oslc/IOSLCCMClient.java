package com.ibm.team.workitem.service.internal.importer.oslc;

import com.ibm.team.workitem.service.internal.importer.RestClientException;
import com.ibm.team.workitem.service.internal.importer.oslc.impl.Services;

import java.util.List;
import java.util.Map;

/**
 * IOSLCCMClient represents an OSLC-CM REST client.
 * This client knows how to get the catalog root
 * and query for categories, attributes, and contributors.
 */
public interface IOSLCCMClient {
	/**
	 * Gets the OSLC-CM catalog.
	 * The catalog is an XML document which is an Atom feed of service providers.
	 * In RTC, this is the list of contexts.
	 * @return The catalog object.
	 * @throws RestClientException if there is an exception.
	 */
	ICatalog getCatalog() throws RestClientException;
	
	/**
	 * Gets the services for a service provider.
	 * The services document in the link is queried to provide an IServices object, which contains
	 * the OSLC-CM services for the given context.
	 * @param serviceProviderId The service provider ID, which normally is the UUID of the context.
	 * @return the OSLC-CM services for the given context.
	 * @throws RestClientException if there is an exception.
	 */
	IServices getServicesForServiceProvider(String serviceProviderId) throws RestClientException;
	
	/**
	 * Gets the Factory for a service provider.
	 * @param serviceProviderId The service provider ID.
	 * @return The Factory.
	 * @throws RestClientException if there is an exception.
	 */
	Services.Factory getFactoryForServiceProvider(String serviceProviderId) throws RestClientException;
	
	/**
	 * Gets the categories for a context.
	 * @param categoriesURL The categories URL (got from the services).
	 * @return The list of categories.
	 * @throws RestClientException if there is an exception.
	 */
	List<ICategory> getAllCategories(String categoriesURL) throws RestClientException;
	
	/**
	 * Gets all the categories with a given name for a context.
	 * @param categoriesURL The categories URL (got from the services).
	 * @param name The category name.
	 * @return The list of categories with the given name.
	 * @throws RestClientException if there is an exception.
	 */
	List<ICategory> findCategoriesByName(String categoriesURL, String name) throws RestClientException;
	
	/**
	 * Gets the contributor with the given email address.
	 * @param emailAddress The email address.
	 * @return The contributor with the given email address.
	 * @throws RestClientException if there is an exception.
	 */
	IContributor findContributorByEmailAddress(String emailAddress) throws RestClientException;
	
	/**
	 * Gets all the attributes for a context.
	 * @param attributesURL The attributes URL (got from the services).
	 * @return The list of attributes.
	 * @throws RestClientException if there is an exception.
	 */
	List<IAttribute> getAttributes(String attributesURL) throws RestClientException;
	
	/**
	 * Create a work item with the given attribute values.
	 * @param factoryURL The factory URL.
	 * @param attributes The attribute values, keyed by attribute name.
	 * @throws RestClientException if there is an exception.
	 */
	void createWorkItem(String factoryURL, Map<String, List<String>> attributes) throws RestClientException;
}
