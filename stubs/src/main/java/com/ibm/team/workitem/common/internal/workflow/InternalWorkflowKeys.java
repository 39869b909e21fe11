// Stand-in for the host platform's InternalWorkflowKeys: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.workflow;

import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.IResolution;

public interface InternalWorkflowKeys {

	Identifier<IResolution> LEGACY_ECLIPSEWAY_RESOLUTION_UNRESOLVED = Identifier.create(IResolution.class, "unresolved"); //$NON-NLS-1$

	Identifier<IResolution> LEGACY_ECLIPSEWAY_RESOLUTION_DUPLICATE = null;

	Identifier<IResolution> LEGACY_ECLIPSEWAY_RESOLUTION_FIXED = Identifier.create(IResolution.class, "fixed"); //$NON-NLS-1$
}
