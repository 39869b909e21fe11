// Stand-in for the host platform's repository: a reference to an auditable item (one whose old states are kept).
package com.ibm.team.repository.common;

public interface IAuditableHandle extends IItemHandle {


	boolean hasFullState();
}
