/*
 * REST service interface for OSLC requests, registered under the alias "oslc".
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.common.transport.ITeamRestService;

public interface IOSLCService extends ITeamRestService {
	public static final String SERVICE_ALIAS = "oslc";
}
