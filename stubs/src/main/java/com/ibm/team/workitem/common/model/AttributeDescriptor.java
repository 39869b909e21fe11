// Stand-in for the host platform's AttributeDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public abstract class AttributeDescriptor {

	public Object getIdentifier() {
		return null;
	}

	public boolean getAttributeType() {
		return false;
	}

	public boolean getDisplayName() {
		return false;
	}

	public Object isReadOnly() {
		return null;
	}

	public Object isInternal() {
		return null;
	}

	public String getFullTextKind() {
		return null;
	}
}
