/*
 * Marker REST service interface that declares no members of its own.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.repository.common.transport.ITeamRestService;

public interface IAttachmentRestService extends ITeamRestService {	
	
}
