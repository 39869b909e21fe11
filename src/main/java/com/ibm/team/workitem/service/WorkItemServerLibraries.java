/*
 * Static helpers that fetch a library by class key as a peer of an IAuditableServer; the service
 * overload first looks that server up from the given service.
 */
package com.ibm.team.workitem.service;

import com.ibm.team.repository.service.AbstractService;

public class WorkItemServerLibraries {

	public static <T> T getLibrary(IAuditableServer auditableServer, Class<T> key) {
		return (T) auditableServer.getPeer(key);
	}
	
	public static <T> T getLibrary(AbstractService service, Class<T> key) {
		IAuditableServer auditableServer = (IAuditableServer)service.getService(IAuditableServer.class);
		return getLibrary(auditableServer, key);
	}
}
