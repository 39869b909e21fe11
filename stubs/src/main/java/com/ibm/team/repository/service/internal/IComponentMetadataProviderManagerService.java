// Stand-in for the host platform's IComponentMetadataProviderManagerService: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.internal;

public interface IComponentMetadataProviderManagerService {
}
