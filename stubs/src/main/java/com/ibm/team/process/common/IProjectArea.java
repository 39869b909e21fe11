// Stand-in for the host platform's process component: a project area.
package com.ibm.team.process.common;

public interface IProjectArea extends IProcessArea, IProjectAreaHandle {
}
