// Stand-in for the host platform's IAttachmentHandle: a reference to an item of this kind.
package com.ibm.team.workitem.common.model;

public interface IAttachmentHandle extends com.ibm.team.repository.common.IAuditableHandle {

}
