// Stand-in for the host platform's AstQuery: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.internal.queryast;

public abstract class AstQuery {
}
