// Stand-in for the host platform's IChangeEventModifiedTimeService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.IChangeEvent;
import java.sql.Timestamp;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IChangeEventModifiedTimeService {

	void setChangeEventModifiedTime(IChangeEvent changeEvent, Timestamp modifiedTime) throws TeamRepositoryException;
}
