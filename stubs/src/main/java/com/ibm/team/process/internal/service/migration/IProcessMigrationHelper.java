// Stand-in for the host platform's IProcessMigrationHelper: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.service.migration;

public interface IProcessMigrationHelper {
}
