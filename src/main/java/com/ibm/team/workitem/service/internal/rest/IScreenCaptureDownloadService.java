package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.repository.common.AllowAnonymousAccess;
import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * This repository web application handles URIs under the context folder
 * "files".
 * Although its parameters do not match the auth info given by our servlet
 * an {@link com.ibm.team.repository.web.internal.struts.actions.AuthTokenModule}
 * intercepts the request and presents a valid token for our servlet which we
 * can access by using the {@link javax.servlet.http.HttpServletRequest} instance
 * passed to the REST service.
 */
@AllowAnonymousAccess
public interface IScreenCaptureDownloadService extends ITeamRestService
{

}
