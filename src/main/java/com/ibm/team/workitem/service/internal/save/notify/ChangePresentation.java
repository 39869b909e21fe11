/*
 * Builds a description of what changed between two versions of a work item, either as HTML table
 * rows or as plain text, one entry per attribute. A single lazily created instance holds two
 * lookup tables of presenters, one keyed by attribute identifier and one by attribute type name,
 * plus a priority table that orders the attributes. Both getChangeHTML and getChangeText follow
 * the same path. When the old version is missing they build an empty compare state, then collect
 * and sort the visible attributes with buildSortedAttributeList. They then pick a presenter per
 * attribute through getChangePresentation and append its output to the caller's buffer.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.TextLinkDetectorManager;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ChangePresentation {

	/**
	 * Removes br and p tags from the summary text so it renders on one line; ".?" lets the pattern
	 * also match forms such as "<br />" (space, slash, close) and "<P/>".
	 */
	private static class SummaryChangePresentation extends PrimitiveTypeChangePresentation {
		private Pattern fNewlinePattern = Pattern.compile("<[bB][rR].?/?>|<[pP].?/?>"); //$NON-NLS-1$
		@Override
		protected String convertToString(LocalizationContext lc, Object value) {
			String ret = super.convertToString(lc, value);
	        return fNewlinePattern.matcher(ret).replaceAll(""); //$NON-NLS-1$
		}
	}
	
	/**
	 * Created on the first getInstance call and shared by every caller afterwards.
	 */
	private static ChangePresentation fgInstance;
	private HashMap<String, IChangePresentation> fTypeToPresentation = new HashMap<String, IChangePresentation>();
	/**
	 * Consulted before the type table, so an identifier entry overrides whatever presenter the
	 * attribute's type would get.
	 */
	private HashMap<String, IChangePresentation> fAttributeToPresentation = new HashMap<String, IChangePresentation>();
	/**
	 * Lower numbers sort earlier; an attribute with no entry here sorts after every attribute that
	 * has one.
	 */
	private Map<String, Integer> fAttributePriorities = new HashMap<String, Integer>();

	/**
	 * These presenter instances are shared by several table entries and also serve as the
	 * type-based fallbacks in getChangePresentation.
	 */
	private IChangePresentation fPrimitiveTypeChangePresentation = new PrimitiveTypeChangePresentation();
	private EnumerationChangePresentation fEnumerationChangePresentation = new EnumerationChangePresentation();
	private EnumerationListChangePresentation fEnumerationListChangePresentation = new EnumerationListChangePresentation();
	private IChangePresentation fGenericChangePresentation = new GenericChangePresentation();
	private IChangePresentation fGenericListChangePresentation = new GenericListChangePresentation();
	private IChangePresentation fEmptyPresenter = new EmptyChangePresentation();

	/**
	 * Created once in the constructor and handed to every presenter's getChangeHTML call.
	 */
	final LinkDetector fLinkDetector;

	private ChangePresentation() {
		fAttributeToPresentation.put(IWorkItem.STATE_PROPERTY, new StateChangePresentation());
		fAttributeToPresentation.put(IWorkItem.RESOLUTION_PROPERTY, new ResolutionChangePresentation());
		fAttributeToPresentation.put(IWorkItem.SUMMARY_PROPERTY, new SummaryChangePresentation());
		fAttributeToPresentation.put(IWorkItem.PROJECT_AREA_PROPERTY, fGenericChangePresentation);
		fAttributeToPresentation.put(IItem.CONTEXT_ID_PROPERTY, new SecurityContextChangePresentation());
		// The modified date and modified-by fields map to the empty presenter, so they never
		// produce any output.
		fAttributeToPresentation.put(IWorkItem.MODIFIED_PROPERTY, fEmptyPresenter);
		fAttributeToPresentation.put(IWorkItem.MODIFIED_BY_PROPERTY, fEmptyPresenter);

		// Keys are compared against IAttribute.getAttributeType(); types not listed here fall
		// through to the family checks in getChangePresentation.
		fTypeToPresentation.put("smallString", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("mediumString", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("string", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("mediumHtml", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("html", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("integer", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("long", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("boolean", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("decimal", new FormattedNumberChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("timestamp", new TimestampChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("interval", new IterationChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("comments", new CommentsChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("type", new WorkItemTypeChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("approvals", new ApprovalChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("duration", new DurationChangePresentation()); //$NON-NLS-1$
		// Tags get their own list presenter instance rather than the shared
		// fGenericListChangePresentation.
		fTypeToPresentation.put("tags", new GenericListChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("eSignature", new ESignatureTypeChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("wiki", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		
		// Priorities define the order in which attributes are listed
		fAttributePriorities.put(IWorkItem.SUMMARY_PROPERTY, 1);
		fAttributePriorities.put(IWorkItem.STATE_PROPERTY, 2);
		fAttributePriorities.put(IWorkItem.RESOLUTION_PROPERTY, 3);
		fAttributePriorities.put(IWorkItem.DESCRIPTION_PROPERTY, 4);
		fAttributePriorities.put(IWorkItem.TYPE_PROPERTY, 5);
		fAttributePriorities.put(IWorkItem.SEVERITY_PROPERTY, 6);
		fAttributePriorities.put(IWorkItem.FOUND_IN_PROPERTY, 7);
		fAttributePriorities.put(IWorkItem.PROJECT_AREA_PROPERTY, 8);
		fAttributePriorities.put(IWorkItem.CATEGORY_PROPERTY, 9);
		fAttributePriorities.put(IWorkItem.TAGS_PROPERTY, 10);
		fAttributePriorities.put(IWorkItem.OWNER_PROPERTY, 11);
		fAttributePriorities.put(IWorkItem.PRIORITY_PROPERTY, 12);
		fAttributePriorities.put(IWorkItem.TARGET_PROPERTY, 13);
		fAttributePriorities.put(IWorkItem.DURATION_PROPERTY, 14);
		fAttributePriorities.put(IWorkItem.DUE_DATE_PROPERTY, 15);
		fAttributePriorities.put(IWorkItem.COMMENTS_PROPERTY, 16);

		fLinkDetector = TextLinkDetectorManager.getDefault().createLinkDetector(true);
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two instances.
	 */
	public static synchronized ChangePresentation getInstance() {
		if (fgInstance == null)
			fgInstance = new ChangePresentation();
		return fgInstance;
	}

	/**
	 * Appends HTML rows to textBuf. When an item is being created and no old version is given,
	 * oldWorkItem stays null and the presenters receive null. Otherwise, a failure to build the
	 * compare state is rethrown.
	 */
	public void getChangeHTML(LocalizationContext lc, StringBuilder textBuf, IAuditableServer accessService,
			IWorkItem newWorkItem, IWorkItem oldWorkItem, boolean isCreation) throws TeamRepositoryException {
		IWorkItemServer workItemServer = accessService.getService(IWorkItemServer.class);

		// Initialize an empty workitem if the old version couldn't be loaded
		// (assume an empty file)
		if (oldWorkItem == null && !isCreation) {
			try {
				oldWorkItem = initEmptyComparestate(newWorkItem, workItemServer);
			}
			catch (TeamRepositoryException e) {
				if (!isCreation) {
					throw e;
				}
			}
		}

		List<IAttribute> attributeList = buildSortedAttributeList(accessService, workItemServer, newWorkItem,
				oldWorkItem, isCreation);
		for (IAttribute attribute : attributeList) {
			try {
				String attrHtml = getChangePresentation(attribute).getChangeHTML(fLinkDetector, lc, attribute,
						oldWorkItem, newWorkItem, isCreation, accessService);
				// An empty string from a presenter means the attribute did not change, so nothing
				// is appended.
				if (attrHtml.length() > 0) {
					// The buffer is kept below 32768 characters. For example, with 32000
					// characters already in the buffer and a 1000-character row, 33000 fails the
					// test. The row is then replaced by a short placeholder row with the escaped
					// display name and a localized notice. If even the placeholder does not fit,
					// the attribute is left out entirely.
					if (textBuf.length() + attrHtml.length() < 32768) {
						textBuf.append(attrHtml);
					}
					else {
						attrHtml = new StringBuilder("<tr><td>") //$NON-NLS-1$
								.append(XMLString.createFromPlainText(attribute.getDisplayName()).getXMLText())
								.append("&nbsp;").append("</td><td align=\"center\"><i>") //$NON-NLS-1$ //$NON-NLS-2$
								.append(Messages.getString(lc, "ChangePresentation.OMITTING_OVERLONG_DETAILS")) //$NON-NLS-1$
								.append("</i></td></tr>").toString(); //$NON-NLS-1$
						if (textBuf.length() + attrHtml.length() < 32768) {
							textBuf.append(attrHtml);
						}
					}
				}
			}
			catch (TeamRepositoryException e) {
				// A failure on one attribute is logged and the loop moves on, so the remaining
				// attributes are still rendered.
				FoundationLog.getLog(ChangePresentation.class).error(
						Messages.getServerString("ChangePresentation.ERROR_IN_COMPUTING_CHANGE_PRESENTATIONS"), e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Unlike getChangeHTML, this always builds an empty compare state when oldWorkItem is null,
	 * even on creation, and any failure propagates. It applies no length limit. It returns the
	 * identifiers of the attributes whose text was non-empty; a null result counts as no change.
	 */
	public Set<String> getChangeText(LocalizationContext lc, StringBuilder textBuf, IAuditableServer accessService,
			IWorkItem newWorkItem, IWorkItem oldWorkItem, boolean isCreation) throws TeamRepositoryException {
		Set<String> changedAttributeIdentifiers = new HashSet<String>();

		IWorkItemServer workItemServer = accessService.getService(IWorkItemServer.class);
		if (oldWorkItem == null) {
			oldWorkItem = initEmptyComparestate(newWorkItem, workItemServer);
		}

		List<IAttribute> attributeList = buildSortedAttributeList(accessService, workItemServer, newWorkItem,
				oldWorkItem, isCreation);
		for (IAttribute attribute : attributeList) {
			String textChange = getChangePresentation(attribute).getChangeText(lc, attribute, oldWorkItem, newWorkItem,
					isCreation, accessService);
			if ((textChange != null) && (textChange.length() > 0)) {
				textBuf.append(textChange);
				changedAttributeIdentifiers.add(attribute.getIdentifier());
			}
		}

		return changedAttributeIdentifiers;
	}

	/**
	 * Resolution order: identifier table, exact type name, enumeration, enumeration list, any
	 * other list, item reference, then the empty presenter. The result is therefore never null.
	 * For example, an enumeration list type that is absent from the type table takes the
	 * enumeration-list presenter before the generic list check is reached.
	 */
	public IChangePresentation getChangePresentation(IAttribute attribute) {
		IChangePresentation presentation = fAttributeToPresentation.get(attribute.getIdentifier());
		if (presentation == null)
			presentation = fTypeToPresentation.get(attribute.getAttributeType());
		if (presentation == null && AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType()))
			presentation = fEnumerationChangePresentation;
		if (presentation == null && AttributeTypes.isEnumerationListAttributeType(attribute.getAttributeType()))
			presentation = fEnumerationListChangePresentation;
		if (presentation == null && AttributeTypes.isListAttributeType(attribute.getAttributeType()))
			presentation = fGenericListChangePresentation;
		if (presentation == null && AttributeTypes.isItemAttributeType(attribute.getAttributeType()))
			presentation = fGenericChangePresentation;
		if (presentation == null)
			presentation = fEmptyPresenter;
		return presentation;
	}
	
	/**
	 * Creates a fresh work item of the new item's type in its project area to stand in for the old
	 * version, so every populated attribute compares as changed. It throws if the type cannot be
	 * found or the item cannot be created.
	 */
	private static IWorkItem initEmptyComparestate(IWorkItem newWorkitem, IWorkItemServer workItemServer)
			throws TeamRepositoryException {
		IWorkItemType workItemType = workItemServer.findWorkItemType(newWorkitem.getProjectArea(), newWorkitem
				.getWorkItemType(), null);
		if (workItemType == null) {
			throw new TeamRepositoryException("Couldn't find work item type"); //$NON-NLS-1$
		}
		IWorkItem compareState = workItemServer.createWorkItem2(workItemType);
		if (compareState == null) {
			throw new TeamRepositoryException("Error while creating empty workitem compare state"); //$NON-NLS-1$
		}
		return compareState;
	}
	
	/**
	 * Gathers the project area's built-in attributes and the custom attributes of both versions
	 * into one set so repeats are merged. It resolves them with permission checks, then drops null
	 * results and internal attributes.
	 */
	List<IAttribute> buildSortedAttributeList(IAuditableServer accessService, IWorkItemServer workItemServer,
			IWorkItem newWorkItem, IWorkItem oldWorkItem, boolean isCreation) throws TeamRepositoryException {
		ItemHandleAwareHashSet<IAttributeHandle> attributeSet = new ItemHandleAwareHashSet<IAttributeHandle>();
		attributeSet.addAll(workItemServer.findBuiltInAttributes(newWorkItem.getProjectArea(), null));
		attributeSet.addAll(newWorkItem.getCustomAttributes());
		if (oldWorkItem != null)
			attributeSet.addAll(oldWorkItem.getCustomAttributes());

		List<IAttribute> allAttributes = accessService.resolveAuditablesPermissionAware(attributeSet.toList(),
				ItemProfile.createFullProfile(IAttribute.ITEM_TYPE), null);
		List<IAttribute> filteredAttributes = new ArrayList<IAttribute>();
		for (IAttribute attribute : allAttributes) {
			// Skip internal and non-existing attributes
			if (attribute == null || attribute.isInternal())
				continue;
			filteredAttributes.add(attribute);
		}
		// Final order: prioritized attributes by ascending number, then unprioritized ones, then
		// unprioritized eSignature attributes last. Example: summary (1) before state (2),
		// comments (16) before a custom string attribute, which comes before an eSignature
		// attribute. Collections.sort is stable, so ties keep the resolved order.
		Collections.sort(filteredAttributes, new Comparator<IAttribute>() {
			public int compare(IAttribute o1, IAttribute o2) {
				Integer i1 = fAttributePriorities.get(o1.getIdentifier());
				// An unprioritized eSignature on the left compares greater than anything except
				// another unprioritized eSignature, which compares equal.
				if (i1 == null && "eSignature".equals(o1.getAttributeType())) //$NON-NLS-1$
					return (fAttributePriorities.get(o2.getIdentifier()) == null
							&& "eSignature".equals(o2.getAttributeType())) ? 0 : 1; //$NON-NLS-1$
				Integer i2 = fAttributePriorities.get(o2.getIdentifier());
				// The mirror case: an unprioritized eSignature on the right makes the left one
				// smaller. Both being eSignature was already handled above.
				if (i2 == null && "eSignature".equals(o2.getAttributeType())) //$NON-NLS-1$
					return -1;
				if (i1 == null && i2 == null)
					return 0;
				if (i1 == null && i2 != null)
					return 1;
				if (i1 != null && i2 == null)
					return -1;
				// Both attributes have priorities, so the numbers alone decide.
				return i1.compareTo(i2);
			}
		});
		return filteredAttributes;
	}

	/**
	 * Never reports a change and renders an empty value. It serves the modified fields and any
	 * attribute type no other presenter claims.
	 */
	public static class EmptyChangePresentation extends DefaultChangePresentation {
		@Override
		protected boolean changed(IAuditableServer accessService, IAttribute attribute, IWorkItem oldWorkItem,
				IWorkItem newWorkItem, boolean isCreation) throws TeamRepositoryException {
			return false;
		}

		@Override
		protected String getValue(LocalizationContext lc, IAuditableServer accessService, IWorkItem workItem,
				IAttribute attribute) throws TeamRepositoryException {
			return ""; //$NON-NLS-1$
		}
	}
}
