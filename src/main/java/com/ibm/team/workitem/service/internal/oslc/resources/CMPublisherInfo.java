/*
 * Fixed publisher details for the work item services: a constant identifier, a relative icon URI
 * and a publisher title.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.workitem.service.internal.oslc.IPublisherInfo;

import java.net.URI;

public class CMPublisherInfo implements IPublisherInfo {
	
	private static final URI PUBLISHER_ICON = URI.create("web/com.ibm.team.rtc.web/ui/graphics/UICustomizations/RationalTeamConcert.ico"); //$NON-NLS-1$

	@Override
	public String getPublisherIdentifier() {
		return "com.ibm.team.workitem"; //$NON-NLS-1$
	}
	

	@Override
	public URI getPublisherIcon() {
		return PUBLISHER_ICON;
	}

	@Override
	public String getPublisher() {
		// The title text is looked up from the message bundle under the service catalog's
		// publisher key.
		return Messages.getClientString("ServiceCatalogResource.PUBLISHER_TITLE"); //$NON-NLS-1$
	}
		

}
