// Stand-in for the host platform's ETagUtil: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.transport;

public abstract class ETagUtil {
}
