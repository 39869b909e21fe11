// Stand-in for the host platform's IChangeEventModifiedTimeService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.repository.common.IChangeEvent;
import java.sql.Timestamp;

public interface IChangeEventModifiedTimeService {

	void setChangeEventModifiedTime(IChangeEvent arg0, Timestamp arg1);
}
