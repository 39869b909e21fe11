/*
 * Chooses the web query editor widget class for a work item attribute, and may write configuration
 * values into the descriptor on the way. Two static maps drive the choice: the map keyed by
 * attribute identifier is tried first, then the map keyed by attribute type, which falls back to
 * enumeration rules and to the contained type of list and item types. Timestamps and some
 * contained types are passed on to a BasicQueryEditorWidgetFactory delegate. A null result means
 * the attribute gets no widget.
 */
package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.internal.expression.QueryableLinkAttribute;
import com.ibm.team.workitem.common.internal.expression.QueryableWorkItemAttribute;
import com.ibm.team.workitem.common.internal.query.presentations.IControlPresentationDescriptor;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.DurationFormat;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.SyntheticAttributeIdentifiers;

import java.util.HashMap;
import java.util.Locale;

/**
 * A factory for the query editor widgets
 *
 */
public class WorkItemQueryEditorWidgetFactory implements IQueryEditorWidgetFactory {
	
	private static final String FILTERED_LIST_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.FilteredListWidget";
	private static final String LIST_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.ListWidget";
	private static final String TAG_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.TagWidget";
	private static final String CONTRIBUTOR_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.ContributorWidget";
	private static final String WORK_ITEM_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.WorkItemWidget";
	private static final String PROCESS_AREA_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.ProcessAreaWidget";
	private static final String DURATION_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.DurationWidget";
	private static final String MESSAGE_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.MessageWidget";
	private static final String APPROVAL_TYPE_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.ApprovalTypeWidget";
	private static final String APPROVAL_STATE_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.ApprovalStateWidget";
	private static final String ITEM_TYPE_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.ItemTypeAttributeWidget";
	private static final String ITEM_LIST_TYPE_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.ItemTypeAttributeWidget";
	private static final String SECURITY_CONTEXT_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.SecurityContextAttributeWidget";
	private static final String STRING_LIST_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.StringListAttributeWidget";
	private static final String DECIMAL_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.DecimalWidget";
	
	/**
	 * Keyed by attribute type; consulted through getWidget only when fgAttributeWidgets has no
	 * entry for the attribute identifier.
	 */
	private static HashMap<String, String> fgTypeWidgets;
	/**
	 * Keyed by attribute identifier, so it overrides the type map; for example, the state
	 * attribute gets LIST_WIDGET whatever its type string is.
	 */
	private static HashMap<String, String> fgAttributeWidgets;
	
	/**
	 * Handles timestamp attributes and any contained type that neither map nor the enumeration
	 * rules resolve.
	 */
	private BasicQueryEditorWidgetFactory fDelegate;
	
	static {
		fgTypeWidgets = new HashMap<String, String>();
		fgTypeWidgets.put("type", LIST_WIDGET);
		fgTypeWidgets.put("category", FILTERED_LIST_WIDGET);
		fgTypeWidgets.put("interval", FILTERED_LIST_WIDGET);
		fgTypeWidgets.put("tags", TAG_WIDGET);
		fgTypeWidgets.put("contributor", CONTRIBUTOR_WIDGET);
		fgTypeWidgets.put("approvalState", APPROVAL_STATE_WIDGET);
		fgTypeWidgets.put("approvalType", APPROVAL_TYPE_WIDGET);
		fgTypeWidgets.put("subscriptions", CONTRIBUTOR_WIDGET);
		fgTypeWidgets.put("comments", CONTRIBUTOR_WIDGET);
		fgTypeWidgets.put("approvals", CONTRIBUTOR_WIDGET);
		fgTypeWidgets.put("duration", DURATION_WIDGET);
		fgTypeWidgets.put("deliverable", FILTERED_LIST_WIDGET);
		fgTypeWidgets.put("teamArea", PROCESS_AREA_WIDGET);
        fgTypeWidgets.put("processArea", PROCESS_AREA_WIDGET);
        fgTypeWidgets.put("projectArea", PROCESS_AREA_WIDGET);
        fgTypeWidgets.put("workItem", WORK_ITEM_WIDGET);
        fgTypeWidgets.put("item", ITEM_TYPE_WIDGET);
        fgTypeWidgets.put("itemList", ITEM_LIST_TYPE_WIDGET);
        fgTypeWidgets.put("stringList", STRING_LIST_WIDGET);
        fgTypeWidgets.put("decimal", DECIMAL_WIDGET);

		fgAttributeWidgets = new HashMap<String, String>();
		fgAttributeWidgets.put(IWorkItem.STATE_PROPERTY, LIST_WIDGET);
        fgAttributeWidgets.put(IWorkItem.RESOLUTION_PROPERTY, LIST_WIDGET);
        fgAttributeWidgets.put(IItem.CONTEXT_ID_PROPERTY, SECURITY_CONTEXT_WIDGET);
	}
	
	/**
	 * The delegate is created once per factory instance and reused for every lookup.
	 */
	public WorkItemQueryEditorWidgetFactory() {
		super();
		fDelegate = new BasicQueryEditorWidgetFactory();
	}
	
    @Override
    public String getWidgetClass(IControlPresentationDescriptor descriptor, Locale locale) {
        IQueryableAttribute attribute = descriptor.getAttribute();
		String attributeType = attribute.getAttributeType();
		if (IWorkItem.PROJECT_AREA_PROPERTY.equals(attribute.getIdentifier())){
		    // the project area property field is hidden
		    return null;
		}
		// Link attributes are exempt from this check so they can reach the message widget further
		// down, even when they are synthetic.
		if (attribute.isSynthetic() && !(attribute instanceof QueryableLinkAttribute) && !SyntheticAttributeIdentifiers.QUERYABLE_ATTRIBUTES.contains(attribute.getIdentifier())) {
		    return null;
		}
		String widget = fgAttributeWidgets.get(attribute.getIdentifier());
		if (widget == null) {
            widget = getWidget(attributeType);
		}
		// A link attribute that no map resolves still gets a widget: it shows a message instead of
		// a value editor, and the message text is stored in the descriptor for it to display.
		if (widget == null && attribute instanceof QueryableLinkAttribute) {
			widget = MESSAGE_WIDGET;
			descriptor.setConfigurationValue("message", Messages.getClientString("WorkItemQueryEditorWidgetFactory.NO_VALUES_NEEDED_MSG")); 
		}
        // A timestamp with no mapped widget returns the delegate's widget straight away, so the
        // duration and team area steps below never run for it.
        if (widget == null && "timestamp".equals(attributeType)) {
            // A futureVariables value that is already configured is kept. Otherwise it is set to
            // the opposite of the past-date check, for example "false" when the attribute is a
            // past-date attribute.
            if (!descriptor.hasConfigurationValue("futureVariables")) {
                boolean isPastDate = QueryableWorkItemAttribute.isPastDateAttribute(attribute);
                descriptor.setConfigurationValue("futureVariables",Boolean.toString(!isPastDate));
            }
            return fDelegate.getWidgetClass(descriptor, locale);
        }
		if (DURATION_WIDGET.equals(widget)) {
			// The validation expression is wrapped in ^ and $, so the whole input has to match the
			// duration format of the given locale, not just part of it.
			String regex = String.format("^%s$", new DurationFormat(locale).getValidationExpression());
			descriptor.setConfigurationValue("regularExpression",regex);
		}
		// This compares the attribute identifier, not its type, so an attribute whose type is
		// teamArea under another identifier does not get this setting.
		if ("teamArea".equals(attribute.getIdentifier())){
		    descriptor.setConfigurationValue("restrictToProjectArea", Boolean.TRUE.toString());
		}
		return widget;
    }

    /**
     * Resolution order is direct type lookup, then enumeration type, then enumeration list type,
     * then the contained type of a list or item type. The result is null if none of them applies.
     */
    private String getWidget(String attributeType) {
        String widget = fgTypeWidgets.get(attributeType);
		// The null checks keep a direct map hit, such as the mapped "stringList" type, from being
		// replaced by these fallbacks.
		if (widget == null && AttributeTypes.isEnumerationAttributeType(attributeType)) {
			widget = FILTERED_LIST_WIDGET;
		}else if (widget == null && AttributeTypes.isEnumerationListAttributeType(attributeType)) {
			widget = FILTERED_LIST_WIDGET;
		}else if (widget == null && (AttributeTypes.isListAttributeType(attributeType)||AttributeTypes.isItemAttributeType(attributeType))) {
			// list or item attribute type: use the widget of the contained type
			String containedType = AttributeTypes.getContainedType(attributeType);
			// Recursion applies the same rules to the element type; for example, a list whose
			// contained type is contributor resolves to CONTRIBUTOR_WIDGET.
			widget = getWidget(containedType);
			if (widget == null) {
                // Asks the delegate only when the contained type also maps to nothing here.
                widget = fDelegate.getWidgetClass("", containedType, false);
            }
		}
        // May be null; getWidgetClass then goes on to its link and timestamp fallbacks.
        return widget;
    }

}
