// Stand-in for the host platform's work item component: a reference to a stored enumeration item.
package com.ibm.team.workitem.common.internal.enumeration;

public interface EnumerationHandle extends com.ibm.team.repository.common.IAuditableHandle {
}
