// Stand-in for the host platform's ILocationService: declared from the calls that the work item service makes.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.Location;

public interface ILocationService {

	Object resolveItemHandle(Location arg0);
}
