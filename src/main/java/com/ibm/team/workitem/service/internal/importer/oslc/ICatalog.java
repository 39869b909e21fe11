package com.ibm.team.workitem.service.internal.importer.oslc;

import java.util.List;

/**
 * ICatalog represents the OSLC catalog in RTC.
 */
public interface ICatalog {
	/**
	 * @return The list of service providers in this catalog.
	 */
	public List<IServiceProvider> getServiceProviders();
	
	/**
	 * Find a service provider by name.
	 * @param name The content of the dc:title element.
	 * @return The service provider with the given name, or null if name is not matched.
	 */
	public IServiceProvider getServiceProviderByName(String name);
}
