// Stand-in for the host platform's IAccessGroupService: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.common.service;

import com.ibm.team.repository.common.UUID;

public interface IAccessGroupService {

	Object getAvailableAccessGroups(Object arg0, String arg1, int arg2);

	Object getAccessGroupForGroupContextId(UUID arg0);
}
