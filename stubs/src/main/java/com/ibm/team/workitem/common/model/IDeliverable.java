// Stand-in for the host platform's IDeliverable: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.process.common.IProjectAreaHandle;
import java.sql.Timestamp;
import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.team.repository.common.IItemHandle;

/**
 * A deliverable of a project area, tied to an iteration and an artifact.
 */
public interface IDeliverable extends com.ibm.team.repository.common.IAuditable, IDeliverableHandle, IProjectScoped {

	String getName();


	Object getWorkingCopy();

	IProjectAreaHandle getProjectArea();

	IIterationHandle getIteration();

	Timestamp getCreationDate();

	String ITERATION_PROPERTY = null;

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType("Deliverable", "com.ibm.team.workitem"), IDeliverableHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	ItemProfile<IDeliverable> SMALL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	UUID getContextId();


	ItemProfile<IDeliverable> FULL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	ItemProfile<IDeliverable> DEFAULT_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	void setArchived(boolean arg0);

	void setCreationDate(java.sql.Timestamp arg0);

	com.ibm.team.foundation.common.text.XMLString getHTMLDescription();

	boolean isArchived();

	Object isFiltered();

	IItemHandle getArtifact();

	/**
	 * These default setters do nothing in this stub, unlike the platform's deliverable, which
	 * takes the new name.
	 */
	default void setName(String name) {
	}

	default void setHTMLDescription(com.ibm.team.foundation.common.text.XMLString description) {
	}

	default void setFiltered(Boolean filtered) {
	}

	default void setIteration(com.ibm.team.process.common.IIterationHandle iteration) {
	}
}
