// Stand-in for the host platform's ServiceProviderDTO: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.internal.rest.dto;

public class ServiceProviderDTO {
}
