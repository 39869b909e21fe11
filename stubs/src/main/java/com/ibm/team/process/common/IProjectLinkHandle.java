// Stand-in for the host platform's IProjectLinkHandle: a handle to a project link.
package com.ibm.team.process.common;

public interface IProjectLinkHandle extends com.ibm.team.repository.common.IAuditableHandle {
}
