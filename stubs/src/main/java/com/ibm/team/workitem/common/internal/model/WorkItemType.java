// Stand-in for the host platform's WorkItemType: a work item type of a project area, with its name, category, custom attributes, aliases and icons.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WorkItemType implements IWorkItemType {

	private final IProjectAreaHandle fProjectArea;
	private final String fIdentifier;
	private final String fDisplayName;
	private final List<IAttributeHandle> fCustomAttributes;
	private final String fCategory;
	private final List<String> fAliases;
	private final URL fIconURL;
	private final URL fDimmedIconURL;
	private final int fOrder;

	@SuppressWarnings("unchecked")
	public WorkItemType(IProjectAreaHandle projectArea, String identifier, String displayName, List<?> customAttributes, String category, List<?> aliases, URL iconURL, URL dimmedIconURL, int order) {
		fProjectArea = projectArea;
		fIdentifier = identifier;
		fDisplayName = displayName;
		fCustomAttributes = new ArrayList<IAttributeHandle>((List<IAttributeHandle>) customAttributes);
		fCategory = category;
		fAliases = new ArrayList<String>((List<String>) aliases);
		fIconURL = iconURL;
		fDimmedIconURL = dimmedIconURL;
		fOrder = order;
	}

	public String getIdentifier() {
		return fIdentifier;
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public String getCategory() {
		return fCategory;
	}

	public List<IAttributeHandle> getCustomAttributes() {
		return fCustomAttributes;
	}

	public String getDisplayName() {
		return fDisplayName;
	}

	public URL getIconURL() {
		return fIconURL;
	}

	public URL getDimmedIconURL() {
		return fDimmedIconURL;
	}

	public List<String> getAliases() {
		return fAliases;
	}

	public int getOrder() {
		return fOrder;
	}
}
