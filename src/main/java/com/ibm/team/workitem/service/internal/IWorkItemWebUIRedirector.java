package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.service.IWebUIRedirectService;

/**
 * Marker Interface for the redirection service used to send user to the UI
 */
public interface IWorkItemWebUIRedirector extends IWebUIRedirectService {
}
