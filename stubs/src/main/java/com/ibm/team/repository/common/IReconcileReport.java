// Stand-in for the host platform's IReconcileReport: declared from the calls that the work item service makes.
package com.ibm.team.repository.common;

public interface IReconcileReport {

	IAuditable getOutgoing();

	IAuditable getBase();

	IAuditable getIncoming();
}
