// Stand-in for the host platform's IQueryDescriptorHandle: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.query;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IQueryDescriptorHandle extends IAuditableHandle {
}
