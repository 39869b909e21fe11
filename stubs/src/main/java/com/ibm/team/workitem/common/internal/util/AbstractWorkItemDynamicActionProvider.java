// Stand-in for the host platform's AbstractWorkItemDynamicActionProvider: computes the dynamic
// actions of a project area's work item attributes, one per attribute, made by the subclass.
package com.ibm.team.workitem.common.internal.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IAttribute;

public abstract class AbstractWorkItemDynamicActionProvider<T> {

	private final List<IAttribute> fAttributes;
	private final LocalizationContext fContext;

	public AbstractWorkItemDynamicActionProvider(List<IAttribute> attributes, LocalizationContext context, Object workItemCommon) {
		fAttributes = attributes;
		fContext = context;
	}

	protected LocalizationContext getLocalizationContext() {
		return fContext;
	}

	protected abstract T createDynamicAction(String id, String name, String description);

	/** The configuration data of the project area with this id; none in the stand-in base. */
	protected IProcessConfigurationData getProjectConfigurationData(String configDataId, IProgressMonitor monitor) throws TeamRepositoryException {
		return null;
	}

	/** One action per attribute: the attribute's id and display name. */
	public List<T> computeActions(IPath actionPath, IProgressMonitor monitor) throws TeamRepositoryException {
		List<T> actions = new ArrayList<T>();
		for (IAttribute attribute : fAttributes)
			actions.add(createDynamicAction(attribute.getIdentifier(), attribute.getDisplayName(), null));
		return actions;
	}
}
