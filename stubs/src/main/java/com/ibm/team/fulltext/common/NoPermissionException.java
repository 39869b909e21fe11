// Stand-in for the host platform's NoPermissionException: declared from the calls that the work item service makes.
package com.ibm.team.fulltext.common;

public abstract class NoPermissionException {
}
