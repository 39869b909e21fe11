// Stand-in for the host platform's IPermissionService: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.service;

public interface IPermissionService {

	/** Fails with PermissionDeniedException unless the signed-in contributor holds the permission. */
	void assertPermission(String arg0) throws com.ibm.team.repository.common.PermissionDeniedException;

	Object assertPermissionWithMessage(String arg0, String arg1);
}
