// Stand-in for the host platform's work item model: the stored form of a work item, its text kept as XML text and its custom strings in three maps by size.
package com.ibm.team.workitem.common.internal.model.impl;
import com.ibm.team.workitem.common.model.IPriority;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.ISeverity;
import java.sql.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.repository.common.IItemHandle;

public class WorkItemImpl extends EObjectImpl implements IWorkItem, com.ibm.team.repository.common.model.Auditable, com.ibm.team.repository.common.model.ItemHandle {

	private final UUID fItemId = UUID.generate();
	private UUID fStateId;
	private int fId;
	private final Set<String> fSetProperties = new HashSet<String>();
	private String fSummary;
	private String fDescription;
	private Identifier<IState> fState2;
	private Identifier<IResolution> fResolution2;
	private final List<IComment> fComments = new ArrayList<IComment>();
	private final List<IApprovalDescriptor> fApprovalDescriptors = new ArrayList<IApprovalDescriptor>();
	private final Map<String, String> fStringExtensions = new HashMap<String, String>();
	private final Map<String, String> fMediumStringExtensions = new HashMap<String, String>();
	private final Map<String, String> fLargeStringExtensions = new HashMap<String, String>();

	public com.ibm.team.repository.common.IItemType getItemType() {
		return ITEM_TYPE;
	}

	public UUID getItemId() {
		return fItemId;
	}

	public UUID getStateId() {
		return fStateId;
	}

	public boolean isPropertySet(String property) {
		if (COMMENTS_PROPERTY.equals(property))
			return !fComments.isEmpty();
		if (APPROVAL_DESCRIPTORS_PROPERTY.equals(property))
			return !fApprovalDescriptors.isEmpty();
		return fSetProperties.contains(property);
	}

	/** The summary as XML text. */
	public String getSummary() {
		return fSummary;
	}

	public void setSummary(String summary) {
		fSummary = summary;
		fSetProperties.add(SUMMARY_PROPERTY);
	}

	/** The description as XML text. */
	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		fDescription = description;
		fSetProperties.add(DESCRIPTION_PROPERTY);
	}

	public Identifier<IState> getState2() {
		return fState2;
	}

	public Identifier<IResolution> getResolution2() {
		return fResolution2;
	}

	public IComments getComments() {
		return new IComments() {
			public IComment[] getContents() {
				return fComments.toArray(new IComment[fComments.size()]);
			}

			public IComment createComment(IContributorHandle creator, XMLString content) {
				return new Comment(content.getXMLText());
			}

			public void append(IComment comment) {
				fComments.add(comment);
			}
		};
	}

	public IApprovals getApprovals() {
		return new IApprovals() {
			public List<IApprovalDescriptor> getDescriptors() {
				return fApprovalDescriptors;
			}

			public List<com.ibm.team.workitem.common.model.IApproval> getContents() {
				return new ArrayList<com.ibm.team.workitem.common.model.IApproval>();
			}

			public List<com.ibm.team.workitem.common.model.IApproval> getContents(IApprovalDescriptor descriptor) {
				return new ArrayList<com.ibm.team.workitem.common.model.IApproval>();
			}

			public IApprovalDescriptor createDescriptor(String typeIdentifier, String name) {
				return null;
			}

			public com.ibm.team.workitem.common.model.IApproval createApproval(IApprovalDescriptor descriptor, IContributorHandle approver) {
				return null;
			}

			public void add(com.ibm.team.workitem.common.model.IApproval approval) {
			}
		};
	}

	/** The live map of small custom string attributes by attribute id. */
	public Map<String, String> getStringExtensions() {
		return fStringExtensions;
	}

	public void setStringExtension(String key, String value) {
		fStringExtensions.put(key, value);
	}

	/** The live map of medium custom string attributes by attribute id. */
	public Map<String, String> getMediumStringExtensions() {
		return fMediumStringExtensions;
	}

	public void setMediumStringExtension(String key, String value) {
		fMediumStringExtensions.put(key, value);
	}

	/** The live map of large custom string attributes by attribute id. */
	public Map<String, String> getLargeStringExtensions() {
		return fLargeStringExtensions;
	}

	public void setLargeStringExtension(String key, String value) {
		fLargeStringExtensions.put(key, value);
	}

	public int getId() {
		return fId;
	}

	public XMLString getHTMLSummary() {
		return XMLString.createFromXMLText(fSummary);
	}

	public void setHTMLSummary(XMLString summary) {
		fSummary = summary == null ? null : summary.getXMLText();
	}

	public String getWorkItemType() {
		return fWorkItemType;
	}

	public void setWorkItemType(String workItemType) {
		fWorkItemType = workItemType;
		fSetProperties.add(TYPE_PROPERTY);
	}

	private String fWorkItemType;
	private com.ibm.team.process.common.IProjectAreaHandle fProjectArea;

	public void setProjectArea(com.ibm.team.process.common.IProjectAreaHandle projectArea) {
		fProjectArea = projectArea;
		fSetProperties.add(PROJECT_AREA_PROPERTY);
	}

	public Object getValue(com.ibm.team.workitem.common.model.IAttribute attribute) {
		return null;
	}

	public com.ibm.team.process.common.IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public List<com.ibm.team.workitem.common.model.IAttributeHandle> getCustomAttributes() {
		return new ArrayList<com.ibm.team.workitem.common.model.IAttributeHandle>();
	}

	/** The identifiers of the custom attributes that hold a value in this work item. */
	public java.util.Set<String> getExtensionKeys() {
		java.util.Set<String> keys = new java.util.LinkedHashSet<String>(fStringExtensions.keySet());
		keys.addAll(fMediumStringExtensions.keySet());
		keys.addAll(fLargeStringExtensions.keySet());
		return keys;
	}

	public void setValue(IAttribute arg0, Object arg1) {
		}

	public Map getIntExtensions() {
		return null;
	}

	public Map getLongExtensions() {
		return null;
	}

	public Map getBigDecimalExtensions() {
		return null;
	}

	public Map getBooleanExtensions() {
		return null;
	}

	public Map getTimestampExtensions() {
		return null;
	}

	public Map getItemExtensions() {
		return null;
	}

	public Map getMultiItemExtensions() {
		return null;
	}

	public Map getCommentsExtensions() {
		return null;
	}

	public boolean hasCustomAttribute(IAttribute arg0) {
		return false;
	}

	public void removeCustomAttribute(IAttribute arg0) {
		
	}

	public IItemHandle getItemHandle() {
		return null;
	}

	public String getTags() {
		return null;
	}

	public long getDuration() {
		return 0;
	}

	public Object getResolutionDate() {
		return null;
	}

	public void setState2(Object arg0) {
		
	}

	public void setResolution2(Object arg0) {
		
	}

	public void setCreationDate(Timestamp arg0) {
		
	}

	public Timestamp getCreationDate() {
		return null;
	}

	public void setContextId(UUID arg0) {
		fContextId = arg0;
		
	}

	public boolean hasAttribute(IAttribute arg0) {
		return false;
	}

	public List<String> getTags2() {
		return null;
	}

	public com.ibm.team.repository.common.IAuditableHandle getPredecessorState() {
		return null;
	}

	private com.ibm.team.process.common.IIterationHandle fTarget;

	public com.ibm.team.process.common.IIterationHandle getTarget() {
		return fTarget;
	}

	public void setTarget(com.ibm.team.process.common.IIterationHandle target) {
		fTarget = target;
	}

	public XMLString getHTMLDescription() {
		return XMLString.createFromXMLText(fDescription);
	}

	public com.ibm.team.workitem.common.model.ISubscriptions getSubscriptions() {
		return null;
	}

	private IContributorHandle fOwner;

	public IContributorHandle getOwner() {
		return fOwner;
	}

	public void setOwner(IContributorHandle owner) {
		fOwner = owner;
	}

	public Identifier<ISeverity> getSeverity() {
		return null;
	}

	private UUID fContextId;

	public UUID getContextId() {
		return fContextId;
	}

	private ICategoryHandle fCategory;

	public ICategoryHandle getCategory() {
		return fCategory;
	}

	/** A copy of this state to change: the same ids (so its predecessor is this state), maps and lists copied. */
	public Object getWorkingCopy() {
		return com.ibm.team.repository.service.host.ItemStore.copy(this);
	}

	/** The state that this working copy was made from: its state id (null for a new work item). */
	public UUID getWorkingCopyPredecessor() {
		return fStateId;
	}

	public void setValue(IAttribute arg0, String arg1) {
		
	}

	public boolean isAttributeSet(IAttribute arg0) {
		return false;
	}

	private IContributorHandle fCreator;

	public IContributorHandle getCreator() {
		return fCreator;
	}

	/** Stamped by the repository when it stores a state of the work item. */
	private java.util.Date fModified;

	public java.util.Date modified() {
		return fModified;
	}

	public boolean isNewItem() {
		return fStateId == null;
	}

	/** Always complete: this work item holds all its properties (no partial profiles). */
	public boolean isComplete() {
		return true;
	}

	public boolean sameStateId(com.ibm.team.repository.common.IAuditable arg0) {
		return arg0 != null && fItemId.equals(arg0.getItemId()) && java.util.Objects.equals(fStateId, arg0.getStateId());
	}

	public boolean isWorkingCopy() {
		return true;
	}

	public void protect() {
		
	}

	public Object getOrigin() {
		return null;
	}




	public boolean hasFullState() {
		return false;
	}

	public void setSeverity(Identifier<ISeverity> arg0) {
		
	}

	public void setTags2(List<String> arg0) {
		
	}

	public void setCreator(IContributorHandle arg0) {
		fCreator = arg0;
	}

	public void setTags(Object arg0) {
		
	}


	public Identifier<IPriority> getPriority() {
		return null;
	}

	public void setHTMLDescription(XMLString arg0) {
		
	}

	public void setCategory(ICategoryHandle arg0) {
		fCategory = arg0;
	}

}
