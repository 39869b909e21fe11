// Stand-in for the host platform's QueryException: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query;

public abstract class QueryException {
}
