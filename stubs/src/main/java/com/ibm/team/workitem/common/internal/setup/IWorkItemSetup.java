// Stand-in for the host platform's IWorkItemSetup: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.setup;

public interface IWorkItemSetup {
}
