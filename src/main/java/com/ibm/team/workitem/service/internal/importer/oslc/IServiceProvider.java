package com.ibm.team.workitem.service.internal.importer.oslc;

/**
 * Represents an OSLC service provider in RTC.
 */
public interface IServiceProvider {
	/**
	 * @return The title of this service provider. In RTC, this is the (localizable) name of a context, i.e., project area or team area.
	 */
	public String getTitle();
	
	/**
	 * @return The Service URL of this service provider.
	 */
	public String getServiceURL();
	
	/**
	 * @return The details URL of this service provider. In RTC, this corresponds to the UUID of the
	 * context (project area or team area).
	 */
	public String getDetails();
	
	/**
	 * @return The ID of this service provider. This is extracted from the details URL.
	 */
	public String getId();
}
