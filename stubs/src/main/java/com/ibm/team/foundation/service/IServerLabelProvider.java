// Stand-in for the host platform's IServerLabelProvider: declared from the calls that the work item service makes.
package com.ibm.team.foundation.service;

public interface IServerLabelProvider {

	String getText(ServerLabelProviderContext arg0, Object arg1) throws com.ibm.team.repository.common.TeamRepositoryException;

	String getText(Object element);

	java.net.URL getImageUrl(Object element) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The image of the element for the given context; the stand-in has one image per element. */
	default java.net.URL getImageUrl(Object element, ServerLabelProviderContext context) throws com.ibm.team.repository.common.TeamRepositoryException {
		return getImageUrl(element);
	}
}
