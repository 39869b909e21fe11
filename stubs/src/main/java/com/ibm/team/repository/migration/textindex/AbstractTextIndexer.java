// Stand-in for the host platform's AbstractTextIndexer: declared from the calls that the work item service makes.
package com.ibm.team.repository.migration.textindex;

public abstract class AbstractTextIndexer {
}
