// Stand-in for the host platform's WorkItem: the work item's model class (an EMF object) that WorkItemImpl, the work item itself, extends.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;
import java.sql.Timestamp;
import java.util.List;
import com.ibm.team.process.common.IIterationHandle;
import java.util.Map;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.repository.common.IAuditableHandle;

/**
 * Keeps only the resolver, resolution date, sequence value, approval descriptors, approvals and
 * state transitions; most other getters give null or zero, and most other setters drop their
 * argument.
 */
public abstract class WorkItem extends org.eclipse.emf.ecore.impl.EObjectImpl implements com.ibm.team.workitem.common.model.IWorkItem {

	public static final String ITEM_EXTENSIONS_PROPERTY = "itemExtensions"; //$NON-NLS-1$

	public static final String ITEM_LIST_EXTENSIONS_PROPERTY = "multiItemExtensions"; //$NON-NLS-1$

	/** Who resolved the work item, and when (set by the resolution updater inside saves). */
	protected IContributorHandle fResolver;
	protected Timestamp fResolutionDate;

	public IContributorHandle getResolver() {
		return fResolver;
	}

	public Object setResolver(IContributorHandle arg0) {
		fResolver = arg0;
		return null;
	}

	public static final com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE;

	static {
		// a work item's human readable id is its id property
		com.ibm.team.repository.common.model.ItemType.ID_PROPERTIES.put(ITEM_TYPE, "id"); //$NON-NLS-1$
	}

	public Map getItemExtensions() {
		return null;
	}

	public Map getMultiItemExtensions() {
		return null;
	}

	public void setId(int arg0) {
		}

	protected String fInternalSequenceValue;

	/** The owner's rank of the work item in the plan order (SequenceValue serialized), or null. */
	public String getInternalSequenceValue() {
		return fInternalSequenceValue;
	}

	public Map<String,String> getStringExtensions() {
		return null;
	}

	public Map<String,String> getMediumStringExtensions() {
		return null;
	}

	public Map<String,String> getLargeStringExtensions() {
		return null;
	}

	public com.ibm.team.workitem.common.model.IComments getComments() {
		return null;
	}

	public List<String> getTags2() {
		return null;
	}

	public void setTags2(List<String> arg0) {
		}

	public Object getDescription() {
		return null;
	}

	public com.ibm.team.foundation.common.text.XMLString getHTMLDescription() {
		return null;
	}

	public com.ibm.team.foundation.common.text.XMLString getHTMLSummary() {
		return null;
	}

	/**
	 * Gives 0 and setId drops its value, so unless a subclass overrides them every id reads as 0.
	 */
	public int getId() {
		return 0;
	}

	public Object setWorkflowSurrogate(Object arg0) {
		return null;
	}

	public Object setResolutionDate(Timestamp arg0) {
		fResolutionDate = arg0;
		return null;
	}

	public long getTimeSpent() {
		return 0;
	}

	public long getDuration() {
		return 0;
	}

	public long getCorrectedEstimate() {
		return 0;
	}

	private final List<ApprovalDescriptor> fApprovalDescriptors = new java.util.ArrayList<ApprovalDescriptor>();
	private final List<Approval> fApprovals = new java.util.ArrayList<Approval>();

	/** The approval descriptors (what approval is asked for of whom). */
	public List getInternalApprovalDescriptors() {
		return fApprovalDescriptors;
	}

	/** The approvals, each of one descriptor. */
	public List getInternalApprovals() {
		return fApprovals;
	}

	public Identifier<IState> getState2() {
		return null;
	}

	public Identifier<IResolution> getResolution2() {
		return null;
	}

	public IProjectAreaHandle getProjectArea() {
		return null;
	}

	private final List<StateTransition> fStateTransitions = new java.util.ArrayList<StateTransition>();

	/** The state transitions the work item went through, oldest first. */
	public List<StateTransition> getInternalStateTransitions() {
		return fStateTransitions;
	}

	public IContributorHandle getOwner() {
		return null;
	}

	public IIterationHandle getTarget() {
		return null;
	}

	/**
	 * The argument is cast to String, so any other non-null type throws ClassCastException.
	 */
	public Object setInternalSequenceValue(Object arg0) {
		fInternalSequenceValue = (String) arg0;
		return null;
	}

	public abstract void setSummary(String summary);

	public abstract void setDescription(String description);

	public void setStateId(com.ibm.team.repository.common.UUID stateId) {
	}

	public void setModified(Timestamp modified) {
	}

	public void setModifiedBy(IContributorHandle modifiedBy) {
	}

	/**
	 * A new empty list on each call, so comments added to it are not kept on the work item.
	 */
	public java.util.List getInternalComments() {
		return new java.util.ArrayList<Comment>();
	}

	public void setProjectArea(IProjectAreaHandle arg0) {
	}

	public void setWorkItemType(String arg0) {
	}

	public String getSummary() {
		return null;
	}

	public List<? extends IAuditableHandle> getInternalSubscriptions() {
		return null;
	}

	public Object setFoundIn(IDeliverableHandle arg0) {
		return null;
	}

	public static final String TIME_SPENT_PROPERTY = "timeSpent"; //$NON-NLS-1$

	public java.sql.Timestamp getDueDate() {
		return null;
	}

	public com.ibm.team.workitem.common.model.IDeliverableHandle getFoundIn() {
		return null;
	}

	public com.ibm.team.repository.common.UUID getWorkingCopyPredecessor() {
		return null;
	}
}
