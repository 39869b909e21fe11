// Stand-in for the host platform's IDevelopmentLineHandle: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItemType;

public interface IDevelopmentLineHandle extends com.ibm.team.repository.common.IAuditableHandle {

	IItemType getItemType();
}
