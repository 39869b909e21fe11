/*
 * Maps a query attribute's type to the class name of the web query-editor widget that should edit
 * it. The public method reads the identifier, type and synthetic flag from the presentation's
 * attribute and passes them to a package-visible overload. That overload returns null for
 * synthetic attributes outside the queryable set and for unmapped types, except that an attribute
 * with id "all" falls back to the text widget.
 */
package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.internal.query.presentations.IControlPresentationDescriptor;
import com.ibm.team.workitem.common.query.SyntheticAttributeIdentifiers;

import java.util.HashMap;
import java.util.Locale;

public class BasicQueryEditorWidgetFactory implements IQueryEditorWidgetFactory {

	private static final String TEXT_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.TextWidget";//$NON-NLS-1$
	private static final String DATE_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.DateWidget";//$NON-NLS-1$
	private static final String BOOLEAN_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.BooleanWidget";//$NON-NLS-1$
	
	/**
	 * Static lookup from attribute type names to widget class names; numeric and string types all
	 * share the text widget.
	 */
	private static HashMap<String, String> fgTypeWidgets = new HashMap<String, String>();
	static {
		fgTypeWidgets.put("timestamp", DATE_WIDGET); //$NON-NLS-1$
		fgTypeWidgets.put("smallString", TEXT_WIDGET); //$NON-NLS-1$
		fgTypeWidgets.put("mediumString", TEXT_WIDGET); //$NON-NLS-1$
		fgTypeWidgets.put("mediumHtml", TEXT_WIDGET); //$NON-NLS-1$
		fgTypeWidgets.put("integer", TEXT_WIDGET); //$NON-NLS-1$
		fgTypeWidgets.put("long", TEXT_WIDGET); //$NON-NLS-1$
		fgTypeWidgets.put("float", TEXT_WIDGET); //$NON-NLS-1$
		fgTypeWidgets.put("decimal", TEXT_WIDGET); //$NON-NLS-1$
		fgTypeWidgets.put("boolean", BOOLEAN_WIDGET); //$NON-NLS-1$
	}
	
	@Override
	public String getWidgetClass(IControlPresentationDescriptor presentation, Locale locale) {
		IQueryableAttribute attribute = presentation.getAttribute();
		return getWidgetClass(attribute.getIdentifier(), attribute.getAttributeType(), attribute.isSynthetic());
	}

	String getWidgetClass(String attributeId, String attributeType, boolean isSynthetic) {
		// A synthetic attribute outside the queryable list gets no widget, even if its type has an
		// entry.
		if (isSynthetic && !SyntheticAttributeIdentifiers.QUERYABLE_ATTRIBUTES.contains(attributeId))
			return null;
		String widget = fgTypeWidgets.get(attributeType);
		// For example, an "all" attribute whose type has no entry still gets the text widget.
		if (widget == null && "all".equals(attributeId)) { //$NON-NLS-1$
			widget = TEXT_WIDGET;
		}
		return widget;
	}
	
}
