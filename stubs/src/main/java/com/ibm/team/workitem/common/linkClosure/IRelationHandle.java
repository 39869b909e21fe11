// Stand-in for the host platform's link closure model: a reference to a stored relation (one edge of the closure of a link type).
package com.ibm.team.workitem.common.linkClosure;

public interface IRelationHandle extends com.ibm.team.repository.common.IAuditableHandle {
}
