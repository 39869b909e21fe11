/*
 * Keeps a map from a library interface class to one implementation object, and the service returns
 * itself as its implementation. Lookups return null for interfaces that were never registered.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.service.AbstractService;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

public class InternalServerLibraries extends AbstractService implements IInternalServerLibraries {
	
	private Map<Class<?>, Object> fServerLibraries = new HashMap<Class<?>, Object>();
	
	public InternalServerLibraries() {
		
	}
	
	public <T> T findServerLibrary(Class<T> libraryInterface) {
		@SuppressWarnings("unchecked")
		T lib = (T)fServerLibraries.get(libraryInterface);
		return lib;
	}

	/**
	 * The assertion means each interface can be registered only once; a second put for the same
	 * class fails.
	 */
	public <T> void putServerLibrary(Class<T> libraryInterface, T library) {
		Assert.isTrue(findServerLibrary(libraryInterface) == null);
		fServerLibraries.put(libraryInterface, library);
	}

	public IInternalServerLibraries getImplementation() {
		return this;
	}

}
