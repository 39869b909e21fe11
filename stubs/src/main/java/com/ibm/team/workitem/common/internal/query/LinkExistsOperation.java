// Stand-in for the host platform's LinkExistsOperation: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query;

public abstract class LinkExistsOperation {
}
