// Stand-in for the host platform's IDynamicItem: declared from the calls that the work item service makes.
package com.ibm.team.repository.migration.blackboard;

public interface IDynamicItem {
}
