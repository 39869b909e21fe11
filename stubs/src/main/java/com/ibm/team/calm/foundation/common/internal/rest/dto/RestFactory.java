// Stand-in for the host platform's RestFactory: creates the DTOs (plain beans) of its package.
package com.ibm.team.calm.foundation.common.internal.rest.dto;

public class RestFactory {

	public static final RestFactory eINSTANCE = new RestFactory();

	public PickerDescriptionDTO createPickerDescriptionDTO() {
		return new PickerDescriptionDTO();
	}

	public ServiceProviderDTO createServiceProviderDTO() {
		return new ServiceProviderDTO();
	}
}
