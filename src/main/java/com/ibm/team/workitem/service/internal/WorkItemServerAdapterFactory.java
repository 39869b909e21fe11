/*
 * Adapts an object to one of six work item service interfaces by first finding an
 * IInternalServerLibraries through it, then asking that for the requested library.
 * getServerLibraries tries the object itself through getService, and otherwise falls back to an
 * IAuditableServer reachable from the object. getService accepts four shapes of input: an instance
 * of the wanted type, an IInternalServerLibraries, an IAuditableServer, or a ServiceAdapter. Each
 * "common" interface is answered by the same helper as its server counterpart.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import org.eclipse.core.runtime.IAdapterFactory;

public class WorkItemServerAdapterFactory implements IAdapterFactory {

	/**
	 * getAdapterList hands out this array, so each type listed here should have a matching branch
	 * in getAdapter.
	 */
	private static final Class[] ADAPTERS = new Class[] {
		IAuditableCommon.class,
		IAuditableServer.class,
		IQueryCommon.class,
		IQueryServer.class,
		IWorkItemCommon.class,
		IWorkItemServer.class,
	};
	
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		IInternalServerLibraries serverLibraries = getServerLibraries(adaptableObject);
		// With no libraries found the object can't be adapted, and the caller gets null rather
		// than an exception.
		if (serverLibraries == null) {
			return null;
		}
		// A request for IAuditableCommon is answered by the server library, the same result as for
		// IAuditableServer.
		if (IAuditableCommon.class.equals(adapterType)) {
			return getAuditableServer(serverLibraries);
		}
		if (IAuditableServer.class.equals(adapterType)) {
			return getAuditableServer(serverLibraries);
		}
		if (IQueryCommon.class.equals(adapterType)) {
			return getQueryServer(serverLibraries);
		}
		if (IQueryServer.class.equals(adapterType)) {
			return getQueryServer(serverLibraries);
		}
		if (IWorkItemCommon.class.equals(adapterType)) {
			return getWorkItemServer(serverLibraries);
		}
		if (IWorkItemServer.class.equals(adapterType)) {
			return getWorkItemServer(serverLibraries);
		}
		// Any type other than the six in ADAPTERS ends up here.
		return null;
	}

	private IInternalServerLibraries getServerLibraries(Object adaptableObject) {
		IInternalServerLibraries serverLibraries = getService(adaptableObject, IInternalServerLibraries.class);
		if (serverLibraries == null) {
			// Fallback for objects that expose only an IAuditableServer: the libraries are then
			// fetched through that server's getService.
			IAuditableServer auditableServer = getService(adaptableObject, IAuditableServer.class);
			if (auditableServer != null) {
				serverLibraries = auditableServer.getService(IInternalServerLibraries.class);
			}
		}
		return serverLibraries;
	}

	private <T> T getService(Object adaptableObject, Class<T> clazz) {
		try {
			// Order matters: an object that already is of the wanted type is returned as itself
			// before any lookup goes through it.
			if (clazz.isInstance(adaptableObject)) {
				return clazz.cast(adaptableObject);
			}
			if (adaptableObject instanceof IInternalServerLibraries) {
				return ((IInternalServerLibraries) adaptableObject).getService(clazz);
			}
			if (adaptableObject instanceof IAuditableServer) {
				return ((IAuditableServer) adaptableObject).getService(clazz);
			}
			if (adaptableObject instanceof ServiceAdapter) {
				// clazz.cast gives the lookup's result the requested static type.
				return clazz.cast(((ServiceAdapter) adaptableObject).getService(clazz));
			}
			return null;
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from any of the lookups becomes null, so getAdapter
			// reports "no adapter" instead of failing.
			return null;
		}
	}

	private IQueryServer getQueryServer(IInternalServerLibraries serverLibraries) {
		IQueryServer queryServer = serverLibraries.getService(IQueryServer.class);
		queryServer.getAuditableCommon();
		// The object returned is the one findServerLibrary gives for the type, not the one fetched
		// through getService above.
		return serverLibraries.findServerLibrary(IQueryServer.class);
	}
	
	private IWorkItemServer getWorkItemServer(IInternalServerLibraries serverLibraries) {
		IWorkItemServer workItemServer = serverLibraries.getService(IWorkItemServer.class);
		workItemServer.getAuditableServer();
		return serverLibraries.findServerLibrary(IWorkItemServer.class);
	}

	private IAuditableServer getAuditableServer(IInternalServerLibraries serverLibraries) {
		IAuditableServer auditableServer = serverLibraries.getService(IAuditableServer.class);
		auditableServer.getOrigin();
		return serverLibraries.findServerLibrary(IAuditableServer.class);
	}
	
	public Class[] getAdapterList() {
		// Returns the shared static array itself, so callers must not change its contents.
		return ADAPTERS;
	}
}
