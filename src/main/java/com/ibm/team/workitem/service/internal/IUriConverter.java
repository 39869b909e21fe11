/*
 * Converts a repository Location, or an existing URI, into a URI.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.Location;

import java.net.URI;

public interface IUriConverter {
	
	public URI convert(Location location);
	
	public URI convert(URI uri);
}
