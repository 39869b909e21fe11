// Stand-in for the host platform's SaveOperationParameter: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

public class SaveOperationParameter {
}
