// Stand-in for the host platform's WorkItemReferences: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import java.util.List;

public class WorkItemReferences {

	public Object getOriginalLinks() {
		return null;
	}

	public Object getCreatedLinks() {
		return null;
	}

	public Object getDeletedLinks() {
		return null;
	}

	public Object getCreatedReferences() {
		return null;
	}

	public Object getDeletedReferences() {
		return null;
	}

	public List<IEndPointDescriptor> getChangedReferenceTypes() {
		return null;
	}

	public List<IReference> getCreatedReferences(IEndPointDescriptor arg0) {
		return null;
	}

	public List<IReference> getDeletedReferences(IEndPointDescriptor arg0) {
		return null;
	}
}
