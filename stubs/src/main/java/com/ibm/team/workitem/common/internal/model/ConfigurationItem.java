// Stand-in for the host platform's ConfigurationItem: an item of a project area's work item configuration (an identifier and a name), shown as an enumeration literal.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.Identifier;
import java.net.URL;

public class ConfigurationItem implements ILiteral {

	private final IProjectAreaHandle fProjectArea;
	private final String fIdentifier;
	private final String fName;
	private final URL fIconURL;
	private final int fOrder;

	public ConfigurationItem(IProjectAreaHandle projectArea, String identifier, String name, URL iconURL, int order) {
		fProjectArea = projectArea;
		fIdentifier = identifier;
		fName = name;
		fIconURL = iconURL;
		fOrder = order;
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public String getIdentifier() {
		return fIdentifier;
	}

	public String getName() {
		return fName;
	}

	public URL getIconURL() {
		return fIconURL;
	}

	public int getOrder() {
		return fOrder;
	}

	public Identifier<? extends ILiteral> getIdentifier2() {
		return Identifier.create(ILiteral.class, fIdentifier);
	}

	private boolean fArchived;

	public boolean isArchived() {
		return fArchived;
	}

	/** Marks the item archived, as its configuration says. */
	public void setArchived(boolean archived) {
		fArchived = archived;
	}
}
