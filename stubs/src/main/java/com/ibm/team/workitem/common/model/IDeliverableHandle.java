// Stand-in for the host platform's IDeliverableHandle: a reference to an item of this kind.
package com.ibm.team.workitem.common.model;

public interface IDeliverableHandle extends com.ibm.team.repository.common.IAuditableHandle {

}
