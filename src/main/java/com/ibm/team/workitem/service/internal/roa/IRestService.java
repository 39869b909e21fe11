/*
 * Service interface whose SERVICE_ALIAS, "service/" plus this interface's fully qualified name, is
 * the URL segment ResourceContext.getBaseURL appends.
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.repository.common.transport.ITeamRestService;

public interface IRestService extends ITeamRestService {

    String SERVICE_ALIAS = "service/"+IRestService.class.getName(); //$NON-NLS-1$
}
