// Stand-in for the host platform's Deliverable: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.workitem.common.model.IDeliverable;
import java.util.List;
import com.ibm.team.repository.common.UUID;

public abstract class Deliverable extends org.eclipse.emf.ecore.impl.EObjectImpl implements IDeliverable {

	public boolean isNewItem() {
		return false;
	}

	public int getSequenceValue() {
		return 0;
	}

	public com.ibm.team.process.common.IProjectAreaHandle getProjectArea() {
		return null;
	}

	public void setSequenceValue(int arg0) {
		}

	public Object setItemId(UUID arg0) {
		return null;
	}
}
