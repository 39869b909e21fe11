/*
 * Base for composite resources guarded by a license check: each instance keeps the license service
 * it was built with and asserts the TRS read operation id against it.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public abstract class AbstractTRSResource extends CompositeResource implements ILicenseProtectedResource {

	public static final String TRS_READ_OP_ID = "com.ibm.team.jis.trs.read"; //TRS feature

	private final ILicenseService fLicenseService;

	public AbstractTRSResource(ResourceContext context, String attributeType, ILicenseService licenseService) {
		super(context, attributeType);
		fLicenseService = licenseService;
	}

	public void assertLicense() throws LicenseNotGrantedException {
		assertLicense(fLicenseService);
	}

	/**
	 * The static form lets callers check the same operation id without an instance;
	 * LicenseNotGrantedException propagates when the service refuses.
	 */
	public static void assertLicense(ILicenseService licenseService) throws LicenseNotGrantedException {
		licenseService.assertLicense(TRS_READ_OP_ID);
	}

}
