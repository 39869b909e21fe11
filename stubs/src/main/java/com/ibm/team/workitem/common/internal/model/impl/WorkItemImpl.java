// Stand-in for the host platform's work item model: the stored form of a work item, its text kept as XML text and its custom values in maps by type (strings in three by size).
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

public class WorkItemImpl extends com.ibm.team.workitem.common.internal.model.WorkItem implements IWorkItem, com.ibm.team.repository.common.model.Auditable, com.ibm.team.repository.common.model.ItemHandle, com.ibm.team.repository.common.IExtensibleItem {

	private UUID fItemId = UUID.generate();
	private UUID fStateId;
	private int fId = -1; // a new work item has no id yet (WorkItemIdSetter gives one on creation)
	private final Set<String> fSetProperties = new HashSet<String>();
	private String fSummary;
	private String fDescription;
	private Identifier<IState> fState2;
	private Identifier<IResolution> fResolution2;
	private final List<IComment> fComments = new ArrayList<IComment>();
	private final List<IApprovalDescriptor> fApprovalDescriptors = new ArrayList<IApprovalDescriptor>();
	/** The highest number given to an approval descriptor of this work item, so that a removed one's number is not given to another. */
	private int fLastApprovalDescriptorId;
	private final Map<String, String> fStringExtensions = new HashMap<String, String>();
	private final Map<String, String> fMediumStringExtensions = new HashMap<String, String>();
	private final Map<String, String> fLargeStringExtensions = new HashMap<String, String>();

	public com.ibm.team.repository.common.IItemType getItemType() {
		return IWorkItem.ITEM_TYPE;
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

	/** The stored comments, in order. */
	@Override
	public List getInternalComments() {
		return fComments;
	}

	public IComments getComments() {
		return new IComments() {
			public IComment[] getContents() {
				// the comments are Comment objects, and the array says so (readers cast it to Comment[])
				return fComments.toArray(new com.ibm.team.workitem.common.internal.model.Comment[fComments.size()]);
			}

			public IComment createComment(IContributorHandle creator, XMLString content) {
				Comment comment = new Comment(content.getXMLText());
				comment.setCreator(creator);
				return comment;
			}

			public void append(IComment comment) {
				fComments.add(comment);
			}
		};
	}

	/** The approval descriptors with their combined states, as the query's approvalDescriptors field reads them (typeIdentifier, cumulativeStateIdentifier). */
	public List<IApprovalDescriptor> getApprovalDescriptors() {
		return getApprovals().getDescriptors();
	}

	/**
	 * The approvals of this work item: the descriptors, and the approvals (each of one descriptor, by
	 * one approver). A created descriptor is added at once, so that it is found by its id. Adding an approval adds its descriptor; the descriptors
	 * are answered with their combined state as their approvals' states give it (an approver's state may have changed since):
	 * rejected where one approver rejected, approved where all approved, else (or without approvers) pending.
	 */
	public IApprovals getApprovals() {
		return new IApprovals() {
			public List<IApprovalDescriptor> getDescriptors() {
				for (IApprovalDescriptor descriptor : fApprovalDescriptors)
					updateCumulativeState(descriptor);
				return fApprovalDescriptors;
			}

			/** Sets the descriptor's combined state from its approvals' states. */
			private void updateCumulativeState(IApprovalDescriptor descriptor) {
				List<com.ibm.team.workitem.common.model.IApproval> approvals = getContents(descriptor);
				String state = (approvals.isEmpty() ? com.ibm.team.workitem.common.model.WorkItemApprovals.PENDING_STATE : com.ibm.team.workitem.common.model.WorkItemApprovals.APPROVED_STATE).getIdentifier();
				for (com.ibm.team.workitem.common.model.IApproval each : approvals) {
					if (com.ibm.team.workitem.common.model.WorkItemApprovals.REJECTED_STATE.getIdentifier().equals(each.getStateIdentifier()))
						state = each.getStateIdentifier();
					else if (!state.equals(com.ibm.team.workitem.common.model.WorkItemApprovals.REJECTED_STATE.getIdentifier()) && com.ibm.team.workitem.common.model.WorkItemApprovals.PENDING_STATE.getIdentifier().equals(each.getStateIdentifier()))
						state = each.getStateIdentifier();
				}
				((com.ibm.team.workitem.common.internal.model.ApprovalDescriptor) descriptor).setCumulativeStateIdentifier(state);
			}

			public List<com.ibm.team.workitem.common.model.IApproval> getContents() {
				List<com.ibm.team.workitem.common.model.IApproval> result = new ArrayList<com.ibm.team.workitem.common.model.IApproval>();
				for (Object approval : getInternalApprovals())
					result.add((com.ibm.team.workitem.common.model.IApproval) approval);
				return result;
			}

			public List<com.ibm.team.workitem.common.model.IApproval> getContents(IApprovalDescriptor descriptor) {
				List<com.ibm.team.workitem.common.model.IApproval> result = new ArrayList<com.ibm.team.workitem.common.model.IApproval>();
				for (Object approval : getInternalApprovals())
					if (((com.ibm.team.workitem.common.model.IApproval) approval).getDescriptor() == descriptor)
						result.add((com.ibm.team.workitem.common.model.IApproval) approval);
				return result;
			}

			public IApprovalDescriptor createDescriptor(String typeIdentifier, String name) {
				int id = fLastApprovalDescriptorId;
				for (IApprovalDescriptor each : fApprovalDescriptors)
					id = Math.max(id, ((com.ibm.team.workitem.common.internal.model.ApprovalDescriptor) each).getId().intValue());
				fLastApprovalDescriptorId = id + 1;
				IApprovalDescriptor descriptor = new com.ibm.team.workitem.common.internal.model.ApprovalDescriptor(Integer.valueOf(id + 1), typeIdentifier, name) {
				};
				add(descriptor);
				return descriptor;
			}

			public com.ibm.team.workitem.common.model.IApproval createApproval(IApprovalDescriptor descriptor, IContributorHandle approver) {
				return new com.ibm.team.workitem.common.internal.model.Approval(descriptor, approver) {
				};
			}

			@SuppressWarnings("unchecked")
			public void add(IApprovalDescriptor descriptor) {
				if (!fApprovalDescriptors.contains(descriptor)) {
					fApprovalDescriptors.add(descriptor);
					getInternalApprovalDescriptors().add(descriptor); // the stored list that the consistency checks read
				}
			}

			public void add(com.ibm.team.workitem.common.model.IApproval approval) {
				add(approval.getDescriptor());
				@SuppressWarnings("unchecked")
				List<Object> approvals = getInternalApprovals();
				approvals.add(approval);
				updateCumulativeState(approval.getDescriptor());
			}

			public void remove(com.ibm.team.workitem.common.model.IApproval approval) {
				getInternalApprovals().remove(approval);
			}

			/** Removes the descriptor with its approvals. */
			public void remove(IApprovalDescriptor descriptor) {
				getInternalApprovals().removeAll(getContents(descriptor));
				fApprovalDescriptors.remove(descriptor);
				getInternalApprovalDescriptors().remove(descriptor);
			}
		};
	}

	/**
	 * Gives this copy of a state its own approval descriptors and approvals (each approval of its
	 * descriptor's copy), so that a change to them in a working copy leaves the stored states as they were.
	 */
	@SuppressWarnings("unchecked")
	public void copyApprovals() {
		Map<IApprovalDescriptor, IApprovalDescriptor> copies = new java.util.IdentityHashMap<IApprovalDescriptor, IApprovalDescriptor>();
		for (List<Object> descriptors : new List[] { fApprovalDescriptors, getInternalApprovalDescriptors() })
			for (Object each : descriptors) {
				com.ibm.team.workitem.common.internal.model.ApprovalDescriptor descriptor = (com.ibm.team.workitem.common.internal.model.ApprovalDescriptor) each;
				if (copies.containsKey(descriptor))
					continue;
				com.ibm.team.workitem.common.internal.model.ApprovalDescriptor copy = new com.ibm.team.workitem.common.internal.model.ApprovalDescriptor(descriptor.getId(), descriptor.getTypeIdentifier(), descriptor.getName()) {
				};
				copy.setDueDate(descriptor.getDueDate());
				copy.setCumulativeStateIdentifier(descriptor.getCumulativeStateIdentifier());
				copy.setCumulativeStateDate(descriptor.getCumulativeStateDate());
				copies.put(descriptor, copy);
			}
		List<Object> approvals = getInternalApprovals();
		for (int i = 0; i < approvals.size(); i++) {
			com.ibm.team.workitem.common.internal.model.Approval approval = (com.ibm.team.workitem.common.internal.model.Approval) approvals.get(i);
			com.ibm.team.workitem.common.internal.model.Approval copy = new com.ibm.team.workitem.common.internal.model.Approval(copies.get(approval.getDescriptor()), approval.getApprover()) {
			};
			copy.setStateIdentifier(approval.getStateIdentifier());
			copy.setStateDate(approval.getStateDate());
			approvals.set(i, copy);
		}
		for (List<Object> descriptors : new List[] { fApprovalDescriptors, getInternalApprovalDescriptors() })
			for (int i = 0; i < descriptors.size(); i++)
				descriptors.set(i, copies.get(descriptors.get(i)));
	}


	/** The live map of small custom string attributes by attribute id. */
	public Map<String, String> getStringExtensions() {
		return fStringExtensions;
	}

	public String getStringExtension(String key) {
		return fStringExtensions.get(key);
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

	@Override
	public void setId(int id) {
		fId = id;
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

	/** The value of the built-in attribute's property, else the custom attribute's string value. */
	public Object getValue(com.ibm.team.workitem.common.model.IAttribute attribute) {
		String id = attribute.getIdentifier();
		switch (id) {
		case ID_PROPERTY: return Integer.valueOf(fId);
		case SUMMARY_PROPERTY: return fSummary == null ? "" : fSummary; // html attributes answer their XML text; an unset summary is empty text //$NON-NLS-1$
		case DESCRIPTION_PROPERTY: return fDescription == null ? "" : fDescription; // an unset description is empty text //$NON-NLS-1$
		case TYPE_PROPERTY: return fWorkItemType;
		case STATE_PROPERTY: return getState2();
		case RESOLUTION_PROPERTY: return getResolution2();
		case PRIORITY_PROPERTY: return getPriority();
		case SEVERITY_PROPERTY: return getSeverity();
		case OWNER_PROPERTY: return fOwner;
		case CREATOR_PROPERTY: return fCreator;
		case RESOLVER_PROPERTY: return getResolver();
		case RESOLUTION_DATE_PROPERTY: return getResolutionDate();
		case DUE_DATE_PROPERTY: return fDueDate;
		case CREATION_DATE_PROPERTY: return getCreationDate();
		case MODIFIED_PROPERTY: return fModified;
		case MODIFIED_BY_PROPERTY: return getModifiedBy();
		case CATEGORY_PROPERTY: return fCategory;
		case TARGET_PROPERTY: return fTarget;
		case FOUND_IN_PROPERTY: return fFoundIn;
		case PROJECT_AREA_PROPERTY: return fProjectArea;
		case TAGS_PROPERTY: return getTags2();
		case COMMENTS_PROPERTY: return new ArrayList<IComment>(fComments); // the comments, oldest first, as the readers of the value list them
		case SUBSCRIPTIONS_PROPERTY: return new ArrayList<IContributorHandle>(fSubscribers);
		case TIME_SPENT_PROPERTY: return Long.valueOf(fTimeSpent);
		case DURATION_PROPERTY: return Long.valueOf(fDuration);
		case CORRECTED_ESTIMATE_PROPERTY: return Long.valueOf(fCorrectedEstimate);
		case CONTEXT_ID_PROPERTY: return fContextId;
		default:
			String type = attribute.getAttributeType();
			Object value = extensions(type).get(id);
			if (value == null) // an unset duration is the unspecified one, an unset contributor the unassigned one (as a new owner), an unset list (tags too) is empty
				return "duration".equals(type) ? Long.valueOf(com.ibm.team.workitem.common.model.Duration.UNSPECIFIED.longValue()) //$NON-NLS-1$
						: "contributor".equals(type) ? com.ibm.team.repository.common.IContributor.ITEM_TYPE.createItemHandle(com.ibm.team.workitem.common.internal.model.DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null) //$NON-NLS-1$
						: com.ibm.team.workitem.common.model.AttributeTypes.isListAttributeType(type) || "stringList".equals(type) || "tags".equals(type) ? new ArrayList<Object>() : null; //$NON-NLS-1$ //$NON-NLS-2$
			if (value instanceof List)
				return new ArrayList<Object>((List<?>) value);
			boolean list = com.ibm.team.workitem.common.model.AttributeTypes.isEnumerationListAttributeType(type);
			if (!list && !"stringList".equals(type) && !"tags".equals(type)) //$NON-NLS-1$ //$NON-NLS-2$
				return com.ibm.team.workitem.common.model.AttributeTypes.isEnumerationAttributeType(type) ? Identifier.create(com.ibm.team.workitem.common.model.ILiteral.class, (String) value) : "uuid".equals(type) ? UUID.valueOf((String) value) : value; //$NON-NLS-1$
			List<Object> values = new ArrayList<Object>(); // a list of strings kept as one medium string, a line each
			for (String each : ((String) value).split("\n")) //$NON-NLS-1$
				if (!each.isEmpty())
					values.add(list ? Identifier.create(com.ibm.team.workitem.common.model.ILiteral.class, each) : each);
			return values;
		}
	}

	/** The map that keeps the custom values of the attribute type (as the save participants read them). */
	@SuppressWarnings("unchecked")
	private Map<String, Object> extensions(String type) {
		Map<?, ?> map = "stringList".equals(type) || "tags".equals(type) || "mediumString".equals(type) || "mediumHtml".equals(type) || "eSignature".equals(type) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				|| com.ibm.team.workitem.common.model.AttributeTypes.isEnumerationListAttributeType(type) ? fMediumStringExtensions
				: "string".equals(type) || "html".equals(type) || "wiki".equals(type) ? fLargeStringExtensions //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				: "integer".equals(type) ? fIntExtensions : "long".equals(type) || "duration".equals(type) ? fLongExtensions //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				: "decimal".equals(type) ? fBigDecimalExtensions : "boolean".equals(type) ? fBooleanExtensions : "timestamp".equals(type) ? fTimestampExtensions //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				: com.ibm.team.workitem.common.model.AttributeTypes.isItemAttributeType(type) ? fItemExtensions
				: com.ibm.team.workitem.common.model.AttributeTypes.isItemListAttributeType(type) ? fListExtensions : fStringExtensions;
		return (Map<String, Object>) map;
	}

	public com.ibm.team.process.common.IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	/** The custom attributes this work item carries: those added or given a value (its own list, as the migrations change it). */
	public List<com.ibm.team.workitem.common.model.IAttributeHandle> getCustomAttributes() {
		return fCustomAttributes;
	}

	private final ArrayList<com.ibm.team.workitem.common.model.IAttributeHandle> fCustomAttributes = new ArrayList<com.ibm.team.workitem.common.model.IAttributeHandle>();

	@Override
	public void addCustomAttribute(IAttribute attribute) {
		if (!hasCustomAttribute(attribute))
			fCustomAttributes.add((com.ibm.team.workitem.common.model.IAttributeHandle) attribute.getItemHandle());
	}

	/** The values of the custom attributes of an item list type (e.g. contributorList), by attribute id. */
	private java.util.HashMap<String, List<Object>> fListExtensions = new java.util.HashMap<String, List<Object>>();

	/** The values of the custom attributes of the other types that are not strings, by attribute id. */
	private final Map<String, Integer> fIntExtensions = new HashMap<String, Integer>();
	private final Map<String, Long> fLongExtensions = new HashMap<String, Long>();
	private final Map<String, java.math.BigDecimal> fBigDecimalExtensions = new HashMap<String, java.math.BigDecimal>();
	private final Map<String, Boolean> fBooleanExtensions = new HashMap<String, Boolean>();
	private final Map<String, Timestamp> fTimestampExtensions = new HashMap<String, Timestamp>();
	private final Map<String, Object> fItemExtensions = new HashMap<String, Object>();
	private final Map<String, Object> fCommentsExtensions = new HashMap<String, Object>();

	/** The identifiers of the custom attributes that hold a value in this work item. */
	public java.util.Set<String> getExtensionKeys() {
		java.util.Set<String> keys = new java.util.LinkedHashSet<String>(fStringExtensions.keySet());
		keys.addAll(fMediumStringExtensions.keySet());
		keys.addAll(fLargeStringExtensions.keySet());
		keys.addAll(fListExtensions.keySet());
		for (Map<String, ?> map : java.util.Arrays.asList(fIntExtensions, fLongExtensions, fBigDecimalExtensions, fBooleanExtensions, fTimestampExtensions, fItemExtensions, fCommentsExtensions))
			keys.addAll(map.keySet());
		return keys;
	}

	/** Sets the built-in attribute's property, else the custom attribute's value in the map of its type (an enumeration's and a list's of strings as text). */
	@SuppressWarnings("unchecked")
	public void setValue(IAttribute arg0, Object arg1) {
		switch (arg0.getIdentifier()) {
		case SUMMARY_PROPERTY: setHTMLSummary(arg1 instanceof String ? XMLString.createFromXMLText((String) arg1) : (XMLString) arg1); break;
		case DESCRIPTION_PROPERTY: setHTMLDescription(arg1 instanceof String ? XMLString.createFromXMLText((String) arg1) : (XMLString) arg1); break;
		case TYPE_PROPERTY: setWorkItemType((String) arg1); break;
		// state and resolution are string attributes: a string value names the identifier
		case STATE_PROPERTY: setState2(arg1 instanceof String ? Identifier.create(IState.class, (String) arg1) : arg1); break;
		case RESOLUTION_PROPERTY: setResolution2(arg1 instanceof String ? Identifier.create(IResolution.class, (String) arg1) : arg1); break;
		case SEVERITY_PROPERTY: setSeverity((Identifier<ISeverity>) arg1); break;
		case PRIORITY_PROPERTY: setPriority((Identifier<IPriority>) arg1); break;
		case OWNER_PROPERTY: setOwner((IContributorHandle) arg1); break;
		case CREATOR_PROPERTY: setCreator((IContributorHandle) arg1); break;
		case RESOLVER_PROPERTY: setResolver((IContributorHandle) arg1); break;
		case CREATION_DATE_PROPERTY: setCreationDate((Timestamp) arg1); break;
		case DUE_DATE_PROPERTY: setDueDate((Timestamp) arg1); break;
		case CATEGORY_PROPERTY: setCategory((ICategoryHandle) arg1); break;
		case TARGET_PROPERTY: setTarget((com.ibm.team.process.common.IIterationHandle) arg1); break;
		case FOUND_IN_PROPERTY: setFoundIn((com.ibm.team.workitem.common.model.IDeliverableHandle) arg1); break;
		case PROJECT_AREA_PROPERTY: setProjectArea((com.ibm.team.process.common.IProjectAreaHandle) arg1); break;
		case TAGS_PROPERTY: setTags2((List<String>) arg1); break;
		case SUBSCRIPTIONS_PROPERTY: // the subscribers given, each once
			fSubscribers.clear();
			if (arg1 != null)
				for (Object each : (java.util.Collection<?>) arg1)
					getSubscriptions().add((IContributorHandle) each);
			break;
		case TIME_SPENT_PROPERTY: setTimeSpent(((Number) arg1).longValue()); break;
		case DURATION_PROPERTY: setDuration(((Number) arg1).longValue()); break;
		case CORRECTED_ESTIMATE_PROPERTY: setCorrectedEstimate(((Number) arg1).longValue()); break;
		case CONTEXT_ID_PROPERTY: setContextId((UUID) arg1); break;
		default:
			if (!arg0.isBuiltIn())
				addCustomAttribute(arg0);
			String type = arg0.getAttributeType();
			Map<String, Object> map = extensions(type);
			if ((Object) map == fListExtensions) {
				List<Object> items = new ArrayList<Object>();
				if (arg1 != null) // an item or state given is kept as a handle to the item, as the host stores references
					for (Object each : (java.util.Collection<?>) arg1)
						items.add(each instanceof IItemHandle && ((IItemHandle) each).hasStateId() && ((IItemHandle) each).getItemType() != null ? ((IItemHandle) each).getItemType().createItemHandle(((IItemHandle) each).getItemId(), null) : each);
				fListExtensions.put(arg0.getIdentifier(), items);
				break;
			}
			Object value = arg1;
			if (arg1 instanceof java.util.Collection) { // a list of strings or literals: a line each
				StringBuilder text = new StringBuilder();
				for (Object each : (java.util.Collection<?>) arg1)
					text.append(each instanceof Identifier ? ((Identifier<?>) each).getStringIdentifier() : each).append('\n');
				value = text.toString();
			} else if (arg1 != null && ((Object) map == fStringExtensions || (Object) map == fMediumStringExtensions || (Object) map == fLargeStringExtensions))
				value = arg1 instanceof Identifier ? ((Identifier<?>) arg1).getStringIdentifier() : String.valueOf(arg1);
			if (value == null)
				map.remove(arg0.getIdentifier());
			else
				map.put(arg0.getIdentifier(), value);
		}
	}

	public Map getIntExtensions() {
		return fIntExtensions;
	}

	public Map getLongExtensions() {
		return fLongExtensions;
	}

	public Map getBigDecimalExtensions() {
		return fBigDecimalExtensions;
	}

	public Map getBooleanExtensions() {
		return fBooleanExtensions;
	}

	public Map getTimestampExtensions() {
		return fTimestampExtensions;
	}

	/** The values of the custom attributes of an item type, by attribute id. */
	public Map getItemExtensions() {
		return fItemExtensions;
	}

	/** The values of the custom attributes of an item list type, by attribute id. */
	public Map getMultiItemExtensions() {
		return fListExtensions;
	}

	public Map getCommentsExtensions() {
		return fCommentsExtensions;
	}

	public boolean hasCustomAttribute(IAttribute arg0) {
		for (com.ibm.team.workitem.common.model.IAttributeHandle handle : fCustomAttributes)
			if (handle.getItemId().equals(arg0.getItemId()))
				return true;
		return false;
	}

	/** Removes the custom attribute from those that this work item carries, with its value. */
	public void removeCustomAttribute(IAttribute arg0) {
		fCustomAttributes.removeIf(handle -> handle.getItemId().equals(arg0.getItemId()));
		extensions(arg0.getAttributeType()).remove(arg0.getIdentifier());
	}

	/** A handle on this work item (its item id, no state). */
	public IItemHandle getItemHandle() {
		return (IItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(getItemId(), null);
	}

	/** The tags, comma separated ("" when none). */
	public String getTags() {
		return fTags;
	}

	private String fTags = ""; //$NON-NLS-1$

	private static final String CORRECTED_ESTIMATE_PROPERTY = "correctedEstimate"; //$NON-NLS-1$

	/** The estimate and the corrected estimate, in milliseconds; -1 where unset. */
	private long fDuration = -1, fCorrectedEstimate = -1;

	public long getDuration() {
		return fDuration;
	}

	public void setDuration(long duration) {
		fDuration = duration;
		fSetProperties.add(DURATION_PROPERTY);
	}

	public long getCorrectedEstimate() {
		return fCorrectedEstimate;
	}

	public void setCorrectedEstimate(long correctedEstimate) {
		fCorrectedEstimate = correctedEstimate;
		fSetProperties.add(CORRECTED_ESTIMATE_PROPERTY);
	}

	private Timestamp fDueDate;

	public Timestamp getDueDate() {
		return fDueDate;
	}

	public void setDueDate(Timestamp dueDate) {
		fDueDate = dueDate;
		fSetProperties.add(DUE_DATE_PROPERTY);
	}

	public Object getResolutionDate() {
		return fResolutionDate;
	}

	@SuppressWarnings("unchecked")
	public void setState2(Object arg0) {
		fState2 = (Identifier<IState>) arg0;
		fSetProperties.add(STATE_PROPERTY);
	}

	@SuppressWarnings("unchecked")
	public void setResolution2(Object arg0) {
		fResolution2 = (Identifier<IResolution>) arg0;
		fSetProperties.add(RESOLUTION_PROPERTY);
	}

	private Timestamp fCreationDate;

	public void setCreationDate(Timestamp arg0) {
		fCreationDate = arg0;
	}

	public Timestamp getCreationDate() {
		return fCreationDate;
	}

	public void setContextId(UUID arg0) {
		fContextId = arg0;
		
	}

	/** Every built-in attribute; a custom one where it was added or holds a value. */
	public boolean hasAttribute(IAttribute arg0) {
		return arg0.isBuiltIn() || hasCustomAttribute(arg0) || getExtensionKeys().contains(arg0.getIdentifier());
	}

	public List<String> getTags2() {
		List<String> tags = new java.util.ArrayList<String>();
		for (String tag : fTags.split("[,\\s]+")) //$NON-NLS-1$
			if (!tag.isEmpty())
				tags.add(tag);
		return tags;
	}

	/** The state that this state replaces (ItemStore sets it on a save); null for a new work item. */
	private com.ibm.team.repository.common.IAuditableHandle fPredecessorState;

	public com.ibm.team.repository.common.IAuditableHandle getPredecessorState() {
		return fPredecessorState;
	}

	public void setPredecessorState(com.ibm.team.repository.common.IAuditableHandle predecessorState) {
		fPredecessorState = predecessorState;
	}

	private com.ibm.team.process.common.IIterationHandle fTarget;

	/** The release (deliverable) the work item was found in. */
	private com.ibm.team.workitem.common.model.IDeliverableHandle fFoundIn;

	@Override
	public com.ibm.team.workitem.common.model.IDeliverableHandle getFoundIn() {
		return fFoundIn;
	}

	@Override
	public Object setFoundIn(com.ibm.team.workitem.common.model.IDeliverableHandle foundIn) {
		fFoundIn = foundIn;
		return null;
	}

	public com.ibm.team.process.common.IIterationHandle getTarget() {
		return fTarget;
	}

	public void setTarget(com.ibm.team.process.common.IIterationHandle target) {
		fTarget = target;
	}

	public XMLString getHTMLDescription() {
		return XMLString.createFromXMLText(fDescription);
	}

	private final List<IContributorHandle> fSubscribers = new java.util.ArrayList<IContributorHandle>();

	/** The stored list of the subscribers (a migration removes duplicates from it). */
	@Override
	public List<IContributorHandle> getInternalSubscriptions() {
		return fSubscribers;
	}

	/** The contributors subscribed to this work item, kept by item id. */
	public com.ibm.team.workitem.common.model.ISubscriptions getSubscriptions() {
		return new com.ibm.team.workitem.common.model.ISubscriptions() {
			public boolean contains(IContributorHandle contributor) {
				for (IContributorHandle subscriber : fSubscribers)
					if (subscriber.sameItemId(contributor))
						return true;
				return false;
			}

			public void add(IContributorHandle contributor) {
				if (contributor != null && !contains(contributor))
					fSubscribers.add(contributor);
			}

			public void remove(IContributorHandle contributor) {
				fSubscribers.removeIf(subscriber -> subscriber.sameItemId(contributor));
			}

			public IContributorHandle[] getContents() {
				return fSubscribers.toArray(new IContributorHandle[fSubscribers.size()]);
			}
		};
	}

	private IContributorHandle fOwner;

	public IContributorHandle getOwner() {
		return fOwner;
	}

	public void setOwner(IContributorHandle owner) {
		fOwner = owner;
	}

	private Identifier<ISeverity> fSeverity;

	public Identifier<ISeverity> getSeverity() {
		return fSeverity;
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
		setValue(arg0, (Object) arg1);
	}

	public boolean isAttributeSet(IAttribute arg0) {
		return getValue(arg0) != null;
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

	/** When this state was stored (null for a state not stored yet). */
	public Timestamp getModified() {
		return fModified == null ? null : new Timestamp(fModified.getTime());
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

	/**
	 * Does nothing in this stub, so a stored state can still be changed in place and isWorkingCopy
	 * answers true. In the platform, a protected item is immutable and is changed only through its
	 * working copy.
	 */
	public void protect() {
		
	}

	public Object getOrigin() {
		return null;
	}




	public boolean hasFullState() {
		return false;
	}

	public void setSeverity(Identifier<ISeverity> arg0) {
		fSeverity = arg0;
		fSetProperties.add(SEVERITY_PROPERTY);
	}

	public void setTags2(List<String> arg0) {
		fTags = arg0 == null ? "" : String.join(", ", arg0); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void setCreator(IContributorHandle arg0) {
		fCreator = arg0;
	}

	public void setTags(Object arg0) {
		fTags = arg0 == null ? "" : arg0.toString(); //$NON-NLS-1$
	}


	private Identifier<IPriority> fPriority;

	public Identifier<IPriority> getPriority() {
		return fPriority;
	}

	@Override
	public void setPriority(Identifier<IPriority> priority) {
		fPriority = priority;
		fSetProperties.add(PRIORITY_PROPERTY);
	}

	public void setHTMLDescription(XMLString arg0) {
		setDescription(arg0 == null ? null : arg0.getXMLText());
	}

	public void setCategory(ICategoryHandle arg0) {
		fCategory = arg0;
	}

	/** Gives a new work item the item id that the client chose. */
	public void setItemId(UUID itemId) {
		fItemId = itemId;
	}

	private IContributorHandle fModifiedBy;

	/** The contributor who saved this state (the store stamps it). */
	public IContributorHandle getModifiedBy() {
		return fModifiedBy;
	}

	public void setModifiedBy(IContributorHandle modifiedBy) {
		fModifiedBy = modifiedBy;
	}

	private long fTimeSpent = -1;

	/** The time spent on the work item, in milliseconds; -1 where unset, as the estimates. */
	public long getTimeSpent() {
		return fTimeSpent;
	}

	public void setTimeSpent(long timeSpent) {
		fTimeSpent = timeSpent;
		fSetProperties.add(TIME_SPENT_PROPERTY);
	}
}
