// Stand-in for the host platform's WorkItemRelationship: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.mailconfig;

public abstract class WorkItemRelationship {
}
