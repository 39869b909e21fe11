// Stand-in for the host platform's Deliverable: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.workitem.common.model.IDeliverable;
import java.util.List;

public abstract class Deliverable {

	public boolean isNewItem() {
		return false;
	}

	public int getSequenceValue() {
		return 0;
	}

	public List<IDeliverable> getProjectArea() {
		return null;
	}

	public void setSequenceValue(int arg0) {
		}
}
