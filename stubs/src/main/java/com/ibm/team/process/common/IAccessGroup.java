// Stand-in for the host platform's IAccessGroup: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface IAccessGroup {

	String getName();

	com.ibm.team.repository.common.UUID getContextId();

	boolean isArchived();
}
