// Stand-in for the host platform's IWorkItemType: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import com.ibm.team.process.common.IProjectAreaHandle;
import java.util.List;
import java.net.URL;

public interface IWorkItemType {

	String getIdentifier();

	IProjectAreaHandle getProjectArea();

	String getCategory();

	List<IAttributeHandle> getCustomAttributes();

	String getDisplayName();

	URL getIconURL();

	URL getDimmedIconURL();

	/** The other names by which the type is known. */
	List<String> getAliases();
}
