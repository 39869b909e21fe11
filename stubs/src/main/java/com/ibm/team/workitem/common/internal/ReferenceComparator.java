// Stand-in for the host platform's ReferenceComparator: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

public class ReferenceComparator {
}
