// Stand-in for the host platform's PropertyNotFoundException: declared from the calls that the work item service makes.
package com.ibm.team.repository.migration.blackboard;

public abstract class PropertyNotFoundException {
}
