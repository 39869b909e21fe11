package com.ibm.team.workitem.service.internal;

/**
 * Allows one to find and register server libraries.
 */
public interface IInternalServerLibraries {

	/**
	 * Allows to find a cached library by name identified by the given interface
	 * class.
	 * 
	 * @param <T>
	 *            The API of the server class.
	 * @param iface
	 *            The class of the interface that the library offers.
	 * @return The library instance that was cached before or null if it could
	 *         not be found.
	 */
	<T> T findServerLibrary(Class<T> iface);

	/**
	 * Allows the registration of library instances. So that others might be
	 * able a-priori (by name) to find and use such library.
	 * 
	 * @param <T>
	 *            The library API class.
	 * @param iface
	 *            The class of the library interface
	 * @param obj
	 *            The library instance to cache
	 */
	<T> void putServerLibrary(Class<T> iface, T obj);

	/**
	 * Allows obtaining of services
	 * 
	 * @param <T>
	 *            The service API that we like to get
	 * @param iface
	 *            The service client interface class that we like to have
	 * @return The service instance
	 */
	<T> T getService(Class<T> iface);

	/**
	 * Returns the internal implementations if you got a delegating version
	 * 
	 * @return The internal implementation of the server libraries suitable for
	 *         direct use.
	 */
	IInternalServerLibraries getImplementation();

}
