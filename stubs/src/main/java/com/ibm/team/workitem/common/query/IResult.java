// Stand-in for the host platform's IResult: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.query;

import com.ibm.team.repository.common.IItemHandle;

public interface IResult {

	IItemHandle getItem();
}
