// Stand-in for the host platform's BlackboardFactory: declared from the calls that the work item service makes.
package com.ibm.team.repository.migration.internal.blackboard;

public abstract class BlackboardFactory {
}
