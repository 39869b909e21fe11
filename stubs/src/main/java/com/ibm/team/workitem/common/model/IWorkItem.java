// Stand-in for the host platform's work item model: a work item, with its attribute ids and the properties the service reads.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import java.sql.Timestamp;
import java.util.List;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.foundation.common.text.XMLString;

/**
 * A work item of a project area: its attributes, comments, approvals, subscriptions and workflow
 * state, read and set by property, with property-name constants for its built-in attributes.
 */
public interface IWorkItem extends IAuditable, IWorkItemHandle, IProjectScoped {

	IItemType ITEM_TYPE = IItemType.ItemHandles.register(IItemType.IRegistry.INSTANCE.getItemType("WorkItem", "com.ibm.team.workitem"), IWorkItemHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	String SUMMARY_PROPERTY = "summary"; //$NON-NLS-1$
	String DESCRIPTION_PROPERTY = "description"; //$NON-NLS-1$
	String COMMENTS_PROPERTY = "comments"; //$NON-NLS-1$
	String STATE_PROPERTY = "state"; //$NON-NLS-1$
	String APPROVAL_DESCRIPTORS_PROPERTY = "approvalDescriptors"; //$NON-NLS-1$

	/** Whether the property holds a value (for a list: at least one element). */
	boolean isPropertySet(String property);

	IComments getComments();

	Identifier<IState> getState2();

	Identifier<IResolution> getResolution2();

	IApprovals getApprovals();

	int getId();

	com.ibm.team.foundation.common.text.XMLString getHTMLSummary();

	void setHTMLSummary(com.ibm.team.foundation.common.text.XMLString summary);
	String getWorkItemType();
	Object getValue(com.ibm.team.workitem.common.model.IAttribute arg0);
	com.ibm.team.process.common.IProjectAreaHandle getProjectArea();
	java.util.List<IAttributeHandle> getCustomAttributes();

	String CREATOR_PROPERTY = "creator"; //$NON-NLS-1$

	String CREATION_DATE_PROPERTY = "creationDate"; //$NON-NLS-1$

	IContributorHandle getCreator();

	String RESOLVER_PROPERTY = "resolver"; //$NON-NLS-1$



	/**
	 * Every profile here, the small, state and large ones included, is built with
	 * createFullProfile.
	 */
	ItemProfile<IWorkItem> SMALL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	boolean isAttributeSet(IAttribute arg0);

	void setValue(IAttribute arg0, Object arg1);

	/** Makes the custom attribute one of this work item's attributes. */
	default void addCustomAttribute(IAttribute attribute) {
	}

	ItemProfile<IWorkItem> FULL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	/** The properties most callers read. */
	ItemProfile<IWorkItem> DEFAULT_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	String CUSTOM_ATTRIBUTE_PROPERTIES = null;

	Object getWorkingCopy();

	String RESOLUTION_PROPERTY = "resolution"; //$NON-NLS-1$

	String PROJECT_AREA_PROPERTY = "projectArea"; //$NON-NLS-1$

	String CONTEXT_ID_PROPERTY = "contextId"; //$NON-NLS-1$

	String WORKFLOW_SURROGATE_PROPERTY = "workflowSurrogate"; //$NON-NLS-1$

	String TYPE_PROPERTY = "type"; //$NON-NLS-1$

	ICategoryHandle getCategory();

	String CATEGORY_PROPERTY = "category"; //$NON-NLS-1$

	UUID getContextId();

	Identifier<ISeverity> getSeverity();

	String SEVERITY_PROPERTY = "severity"; //$NON-NLS-1$

	IContributorHandle getOwner();

	void setOwner(IContributorHandle owner);

	ISubscriptions getSubscriptions();

	com.ibm.team.foundation.common.text.XMLString getHTMLDescription();

	IIterationHandle getTarget();

	void setTarget(IIterationHandle target);

	String TAGS_PROPERTY = "tags"; //$NON-NLS-1$

	IAuditableHandle getPredecessorState();

	List<String> getTags2();

	String APPROVALS_PROPERTY = "approvals"; //$NON-NLS-1$

	boolean hasAttribute(IAttribute arg0);

	String DURATION_PROPERTY = "duration"; //$NON-NLS-1$

	String SUBSCRIPTIONS_PROPERTY = "subscriptions"; //$NON-NLS-1$

	void setContextId(UUID arg0);

	Timestamp getCreationDate();

	void setCreationDate(Timestamp arg0);

	void setResolution2(Object arg0);

	void setState2(Object arg0);

	Object getResolutionDate();

	long getDuration();

	String getTags();

	String ID_PROPERTY = "id"; //$NON-NLS-1$

	String MODIFIED_BY_PROPERTY = "modifiedBy"; //$NON-NLS-1$

	String MODIFIED_PROPERTY = "modified"; //$NON-NLS-1$

	String RESOLUTION_DATE_PROPERTY = "resolutionDate"; //$NON-NLS-1$

	String FOUND_IN_PROPERTY = "foundIn"; //$NON-NLS-1$

	String OWNER_PROPERTY = "owner"; //$NON-NLS-1$

	String PRIORITY_PROPERTY = "priority"; //$NON-NLS-1$

	String TARGET_PROPERTY = "target"; //$NON-NLS-1$

	String DUE_DATE_PROPERTY = "dueDate"; //$NON-NLS-1$

	IItemHandle getItemHandle();

	void removeCustomAttribute(IAttribute arg0);

	boolean hasCustomAttribute(IAttribute arg0);

	void setCreator(IContributorHandle arg0);

	void setTags2(List<String> arg0);

	void setSeverity(Identifier<ISeverity> arg0);

	void setTags(Object arg0);

	void setCategory(ICategoryHandle arg0);

	void setHTMLDescription(XMLString arg0);

	Identifier<IPriority> getPriority();

	ItemProfile<IWorkItem> LARGE_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	ItemProfile<IWorkItem> STATE_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	void setWorkItemType(String workItemType);

	/**
	 * These default setters store nothing in this stub, unlike the platform's work item, which
	 * takes the new due date, duration and priority.
	 */
	default void setDueDate(Timestamp dueDate) {
	}

	default void setDuration(long duration) {
	}

	default void setPriority(Identifier<IPriority> priority) {
	}
}
