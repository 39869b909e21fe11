// Stand-in for the host platform's process component: a reference to a project area.
package com.ibm.team.process.common;

public interface IProjectAreaHandle extends IProcessAreaHandle {

}
