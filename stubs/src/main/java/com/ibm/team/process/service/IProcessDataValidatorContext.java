// Stand-in for the host platform's process component: the services the host hands to a process data validator.
package com.ibm.team.process.service;

import com.ibm.team.repository.service.IContentService;

public interface IProcessDataValidatorContext {

	IContentService getContentService();

	com.ibm.team.repository.common.ILicenseService getLicenseService();
}
