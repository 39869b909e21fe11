// Stand-in for the host platform's ICompactRenderingService: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.internal.preview;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface ICompactRenderingService {

	ICompactRenderingRepresentation[] loadCompactRenderingRepresentations(String[] uris) throws TeamRepositoryException;
}
