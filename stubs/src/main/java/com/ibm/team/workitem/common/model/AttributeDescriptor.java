// Stand-in for the host platform's AttributeDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public abstract class AttributeDescriptor {

	public Object getIdentifier() {
		return null;
	}

	public String getAttributeType() {
		return null;
	}

	public String getDisplayName() {
		return null;
	}

	public boolean isReadOnly() {
		return false;
	}

	public boolean isInternal() {
		return false;
	}

	public String getFullTextKind() {
		return null;
	}
}
