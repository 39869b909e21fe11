// Stand-in for the host platform's IJNDIService: declared from the calls that the work item service makes.
package com.ibm.team.repository.jndi;

import javax.naming.Context;

public interface IJNDIService {

	Context getInitialContext();
}
