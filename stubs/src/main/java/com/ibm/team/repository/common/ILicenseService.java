// Stand-in for the host platform's ILicenseService: checks that an operation is licensed (the start's licence service always refuses).
package com.ibm.team.repository.common;

public interface ILicenseService {

	/** Throws when the signed-in contributor holds no licence for the operation. */
	void assertLicense(String operationId) throws LicenseNotGrantedException;
}
