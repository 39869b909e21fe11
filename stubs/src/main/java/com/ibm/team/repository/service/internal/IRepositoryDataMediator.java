// Stand-in for the host platform's IRepositoryDataMediator: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import java.util.List;

public interface IRepositoryDataMediator {

	List<Object[]> queryData(IComponentMetadataProviderManagerService arg0, IMappingService arg1, AstQuery arg2, Object[] arg3, Boolean arg4, UUID[] arg5);
}
