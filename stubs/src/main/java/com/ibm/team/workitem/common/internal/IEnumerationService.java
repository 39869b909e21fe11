// Stand-in for the host platform's IEnumerationService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.model.IAttribute;

public interface IEnumerationService {

	Enumeration[] resolveEnumerations(IProjectAreaHandle arg0);

	Enumeration resolveEnumeration(IAttribute arg0);

	void update(Enumeration arg0);
}
