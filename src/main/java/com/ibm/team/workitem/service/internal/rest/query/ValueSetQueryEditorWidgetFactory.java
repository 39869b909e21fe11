/*
 * Picks the value-set query editor widget for an attribute by its type: small and medium strings
 * and medium HTML get the value-set widget, and every other type gets null. Synthetic attributes
 * that are not in the queryable synthetic list are rejected before the type is looked up.
 */
package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.internal.query.presentations.IControlPresentationDescriptor;
import com.ibm.team.workitem.common.query.SyntheticAttributeIdentifiers;

import java.util.HashMap;
import java.util.Locale;

/**
 * A factory for the query editor widgets
 *
 */
public class ValueSetQueryEditorWidgetFactory implements IQueryEditorWidgetFactory {

	private static final String VALUESET_WIDGET = "com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets.ValueSetWidget";

	private static HashMap<String, String> fgTypeWidgets;

	static {
		fgTypeWidgets = new HashMap<String, String>();
		fgTypeWidgets.put("smallString", VALUESET_WIDGET);
        fgTypeWidgets.put("mediumString", VALUESET_WIDGET);
        fgTypeWidgets.put("mediumHtml", VALUESET_WIDGET);
	}

    @Override
    public String getWidgetClass(IControlPresentationDescriptor descriptor, Locale locale) {
        IQueryableAttribute attribute = descriptor.getAttribute();
        // Synthetic attributes outside the queryable list get no widget, whatever their type.
        if (attribute.isSynthetic() && !SyntheticAttributeIdentifiers.QUERYABLE_ATTRIBUTES.contains(attribute.getIdentifier())) {
            return null;
        }
        // Any type missing from the map, for example a timestamp, yields null.
        return fgTypeWidgets.get(attribute.getAttributeType());
    }
}
