// Stand-in for the host platform's work item model: a file attached to work items, by name and number.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IAuditable;

public interface IAttachment extends IAuditable {

	String getName();

	int getId();
}
