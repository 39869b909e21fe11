// Stand-in for the host platform's IWorkItemDescriptor: one work item of a template: its attribute
// values (a value may be a template variable), links by end point, comments and approvals.
package com.ibm.team.workitem.common.template;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.Identifier;

public interface IWorkItemDescriptor {

	/** A comment of the work item. */
	interface IComment {
		String getCreator();

		String getContent();
	}

	/** An approval of an approval descriptor. */
	interface IApproval {
		String getApprover();

		String getState();
	}

	/** An approval descriptor with its approvals. */
	interface IApprovalDescriptor {
		String getType();

		String getName();

		List<IApproval> getApprovals();
	}

	Set<Identifier<IAttribute>> getAttributes();

	Object getValue(Identifier<? extends Object> attribute);

	Map<Identifier<ILink>, Set<IURIReference>> getLinks();

	List<IComment> getComments();

	List<IApprovalDescriptor> getApprovalDescriptors();
}
