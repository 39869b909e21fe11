// Stand-in for the host platform's AbstractMigrationEventListener: declared from the calls that the work item service makes.
package com.ibm.team.repository.migration.internal.stats;

public abstract class AbstractMigrationEventListener {
}
