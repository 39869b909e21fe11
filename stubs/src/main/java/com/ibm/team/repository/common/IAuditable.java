// Stand-in for the host platform's repository: an auditable item state.
package com.ibm.team.repository.common;

public interface IAuditable extends IItem, IAuditableHandle {
}
