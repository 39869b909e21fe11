// Stand-in for the host platform's repository: a reference to a user.
package com.ibm.team.repository.common;

public interface IContributorHandle extends IAuditableHandle {

}
