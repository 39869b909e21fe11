package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.Location;
import com.ibm.team.workitem.service.IAuditableServer;

import java.net.URI;

public class DefaultUriConverter implements IUriConverter {

	private final IAuditableServer fAuditableCommon;

	public DefaultUriConverter(IAuditableServer auditableCommon) {
		fAuditableCommon = auditableCommon;
	}
	
	/**
	 * The location is resolved against the URI of the repository that received the request.
	 */
	public URI convert(Location location) {
		
		// TODO: Possibly we should find if the URI is in another repository or else-where so that we can pass a
		//   correct repository URI.
		Location absoluteLocation = Location.location(location, getRepositoryURI(), null) ;
		return absoluteLocation.toAbsoluteUri();
	}
	
	/**
	 * @param uri - An absolute or relative item[/{itemID}] or [{feed}/]named[/{name}] URI reference
	 * @return An absolute item or named URL.
	 */
	public URI convert(URI uri) {
		try {
			Location location = Location.location(uri);
			// Other URIs, and any that cannot be parsed, are returned unchanged.
			if (location.isItem() || location.isNamed())
				return convert(location);
		} catch (Exception e) {
			//It may not always be possible to interpret the uri
		}
		return uri;
	}

	private String getRepositoryURI() {
		return fAuditableCommon.getRequestRepositoryURI();
	}
}
