// Stand-in for the host platform's IAccessGroupService: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.common.service;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.process.common.IAccessGroup;

public interface IAccessGroupService {

	IAccessGroup[] getAvailableAccessGroups(Object arg0, String arg1, int arg2);

	IAccessGroup getAccessGroupForGroupContextId(UUID arg0);
}
