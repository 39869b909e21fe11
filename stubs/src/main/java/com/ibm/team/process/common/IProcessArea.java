// Stand-in for the host platform's process component: a project or team area.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditable;

public interface IProcessArea extends IAuditable, IProcessAreaHandle, IProcessContainer {
}
