// Stand-in for the host platform's IProcessAttachment: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface IProcessAttachment extends IProcessItem, IProcessAttachmentHandle {
}
