// Stand-in for the host platform's AbstractExtensionServiceDynamicActionProvider: a dynamic action
// provider created as an extension service, which computes its actions for a process container.
package com.ibm.team.process.service;

import org.eclipse.core.runtime.IPath;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractExtensionServiceDynamicActionProvider extends AbstractDynamicActionProvider {

	/** The actions under the action path for the process container. */
	public abstract DynamicAction[] computeActions(IProcessContainer processContainer, IPath actionPath) throws TeamRepositoryException;
}
