// Stand-in for the host platform's link service, behind ILinkService: links are items of the item
// store, and the service is its own service library (getServiceLibrary answers it as the library
// interface asked for). Note for other developers: the service and its library reach this class
// through PlatformProxy by method name and parameters; add a public method here (add only) when a
// caller needs one (e.g. finding links by their ends once ILink has members), and do not make this
// class implement the interfaces.
package com.ibm.team.repository.service.host;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public class Links {

	private final ItemStore fItems;

	public Links(ItemStore items) {
		fItems = items;
	}

	/** The library of the given interface: this service seen as that interface. */
	public Object getServiceLibrary(Class<?> libraryType) {
		return PlatformProxy.create(this, libraryType);
	}

	public Object saveLink(Object link) throws TeamRepositoryException {
		return fItems.saveItem(link);
	}

	public void deleteLink(IItemHandle link) throws TeamRepositoryException {
		fItems.deleteItem(link);
	}
}
