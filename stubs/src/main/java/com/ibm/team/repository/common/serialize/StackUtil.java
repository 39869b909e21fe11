// Stand-in for the host platform's StackUtil: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.serialize;

public abstract class StackUtil {
}
