/*
 * Identifier, display name and icon URI of a resource's publisher.
 */
package com.ibm.team.workitem.service.internal.oslc;

import java.net.URI;

public interface IPublisherInfo {

	public String getPublisherIdentifier();

	public URI getPublisherIcon();

	public String getPublisher();

}
