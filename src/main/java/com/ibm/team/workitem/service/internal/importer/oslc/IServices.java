package com.ibm.team.workitem.service.internal.importer.oslc;

import com.ibm.team.workitem.service.internal.importer.oslc.impl.Services;

/**
 * Represents OSLC services for a service provider.
 */
public interface IServices {
	/**
	 * @return The default factory in this services document.
	 */
	public Services.Factory getDefaultFactory();
}
