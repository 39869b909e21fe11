// Stand-in for the host platform's InternalWorkflowKeys: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.workflow;

public interface InternalWorkflowKeys {

	Object LEGACY_ECLIPSEWAY_RESOLUTION_UNRESOLVED = null;

	Object LEGACY_ECLIPSEWAY_RESOLUTION_DUPLICATE = null;
}
