// Stand-in for the host platform's IItemsResponse: declared from the calls that the work item service makes.
package com.ibm.team.process.common.advice;

import com.ibm.team.repository.common.IItem;
import java.util.List;

public interface IItemsResponse {

	IItem[] getClientItems();

	IOperationReport getOperationReport();

	void setClientItems(IItem[] items);

	void setOperationReport(IOperationReport report);
}
