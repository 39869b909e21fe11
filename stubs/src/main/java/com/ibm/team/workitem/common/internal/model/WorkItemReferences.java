// Stand-in for the host platform's WorkItemReferences: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import java.util.List;
import java.util.Collection;
import com.ibm.team.links.common.ILink;

public class WorkItemReferences {

	public Collection<? extends ILink> getOriginalLinks() {
		return null;
	}

	public List<ILink> getCreatedLinks() {
		return null;
	}

	public List<ILink> getDeletedLinks() {
		return null;
	}

	public IReference[] getCreatedReferences() {
		return null;
	}

	public IReference[] getDeletedReferences() {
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

	public Object remoteUpdate(Object arg0, boolean arg1) {
		return null;
	}

	public Object getReferences(Object arg0) {
		return null;
	}
}
