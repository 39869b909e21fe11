// Stand-in for the host platform's ILinkService: declared from the calls that the work item service makes.
package com.ibm.team.links.common.service;

import com.ibm.team.links.service.ILinkServiceLibrary;

public interface ILinkService {

	<T> T getServiceLibrary(Class<T> arg0);
}
