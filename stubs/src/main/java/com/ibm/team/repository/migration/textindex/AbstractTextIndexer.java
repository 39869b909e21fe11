// Stand-in for the host platform's AbstractTextIndexer: a text re-indexer that the host runs as a service (getService answers the services it requires).
package com.ibm.team.repository.migration.textindex;

public abstract class AbstractTextIndexer extends com.ibm.team.repository.service.AbstractService {
}
