// Stand-in for the host platform's IPermissionService: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.service;

public interface IPermissionService {

	void assertPermission(String arg0);

	Object assertPermissionWithMessage(String arg0, String arg1);
}
