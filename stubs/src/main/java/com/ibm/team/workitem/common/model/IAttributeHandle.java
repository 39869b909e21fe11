// Stand-in for the host platform's IAttributeHandle: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IItemHandle;

public interface IAttributeHandle extends com.ibm.team.repository.common.IAuditableHandle {
	boolean hasFullState();

}
