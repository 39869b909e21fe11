// Stand-in for the host platform's IProcessAttachmentHandle: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface IProcessAttachmentHandle extends com.ibm.team.repository.common.IAuditableHandle {
}
