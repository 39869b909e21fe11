// Stand-in for the host platform's IChangeEventService: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IChangeEvent;

public interface IChangeEventService {

	Object save(IChangeEvent arg0);
}
