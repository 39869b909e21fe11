package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.LicenseNotGrantedException;

/**
 * Implemented by resources whose access needs a license check before they are served.
 */
public interface ILicenseProtectedResource {
    /**
     * Asserts that the current user has sufficient license for this resource type. This method throws a {@link LicenseNotGrantedException} if the check fails.
     */
    void assertLicense() throws LicenseNotGrantedException;
}
