// Stand-in for the host platform's process component: a reference to a project or team area.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditableHandle;

public interface IProcessAreaHandle extends IAuditableHandle {

}
