// Stand-in for the host platform's repository service: turns server URLs into location-independent item references (JPIs) and back.
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IJPIMappingService {

	/** Whether any URL mapping is configured. */
	boolean hasMappings();

	/** The JPI for this URL, or the URL itself when none applies. */
	String urlToJpi(String url) throws TeamRepositoryException;

	/** The URL for this JPI, or the JPI itself when none applies. */
	String jpiToUrl(String jpi) throws TeamRepositoryException;
}
