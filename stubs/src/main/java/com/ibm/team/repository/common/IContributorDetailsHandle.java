// Stand-in for the host platform's IContributorDetailsHandle: declared from the calls that the work item service makes.
package com.ibm.team.repository.common;

public interface IContributorDetailsHandle extends IAuditableHandle {
}
