// Stand-in for the host platform's IWorkItemReferences: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import java.util.List;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
public interface IWorkItemReferences {
	List<IEndPointDescriptor> getTypes();
	List<IReference> getReferences(com.ibm.team.links.common.registry.IEndPointDescriptor arg0);

	void remove(IReference arg0);

	List<IEndPointDescriptor> getChangedReferenceTypes();

	List<IReference> getCreatedReferences(IEndPointDescriptor arg0);

	List<IReference> getDeletedReferences(IEndPointDescriptor arg0);

	void add(IEndPointDescriptor endPoint, IReference reference);

	/** Replaces the references of the single-valued end point by this one. */
	void set(IEndPointDescriptor endPoint, IReference reference);

	boolean hasReferences(IEndPointDescriptor arg0);
}
