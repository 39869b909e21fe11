// Stand-in for the host platform's ILinkClosureService: keeps the transitive closure (relations) of the links of the supported link types between work items.
package com.ibm.team.workitem.common.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import org.eclipse.core.runtime.IStatus;
import com.ibm.team.links.common.ILink;

public interface ILinkClosureService {

	/** The link types whose closure is kept; the stand-in's choice: the work item hierarchy of parent and blocking links. */
	Set<String> SUPPORTED_LINK_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("com.ibm.team.workitem.linktype.parentworkitem", "com.ibm.team.workitem.linktype.blocksworkitem"))); //$NON-NLS-1$ //$NON-NLS-2$

	IStatus removeRelation(String linkTypeId, UUID sourceItemId, UUID targetItemId) throws TeamRepositoryException;

	/** Adds the relation and those it implies; an error status when it would close a cycle. */
	IStatus addRelation(String linkTypeId, UUID sourceItemId, UUID targetItemId) throws TeamRepositoryException;

	IStatus addRelationFromExistingLink(ILink link) throws TeamRepositoryException;
}
