// Stand-in for the host platform's QueryTypeRegistry: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.query;

public abstract class QueryTypeRegistry {
}
