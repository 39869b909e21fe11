// Stand-in for the host platform's ILinkClosureService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import java.util.Set;
import com.ibm.team.repository.common.UUID;
import org.eclipse.core.runtime.IStatus;
import com.ibm.team.links.common.ILink;

public interface ILinkClosureService {

	Set<String> SUPPORTED_LINK_TYPES = null;

	IStatus removeRelation(String arg0, UUID arg1, UUID arg2);

	IStatus addRelation(String arg0, UUID arg1, UUID arg2);

	IStatus addRelationFromExistingLink(ILink arg0);
}
