// Stand-in for the host platform's ITimeService: declared from the calls that the work item service makes.
package com.ibm.team.repository.service;

public interface ITimeService {

	java.sql.Timestamp getCurrentTimestamp() throws com.ibm.team.repository.common.TeamRepositoryException;

	long getCurrentTimeMillis();
}
