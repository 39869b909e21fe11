/*
 * Maps presentation kinds to widget bindings declared on the editorPresentations extension point
 * of com.ibm.team.workitem.service. The binding list is read from the extension registry on first
 * use, under the class lock, and is then shared by all lookups. getWidgetBinding returns the first
 * binding whose kind equals the request, so when two elements share an id the earlier one wins.
 * needsAttribute falls back to true for unknown kinds.
 */
package com.ibm.team.workitem.service.internal.rest;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class PresentationsManager {
	public static class WidgetBinding {
		
		private String fKind;
		private String fWidgetId;
		private boolean fNeedsAttribute;

		public WidgetBinding(String kind, String widgetId, boolean needsAttribute) {
			fKind= kind;
			fWidgetId= widgetId;
			fNeedsAttribute= needsAttribute;
		}
		
		public String getKind() {
			return fKind;
		}
		
		public String getWidgetId() {
			return fWidgetId;
		}
		
		public boolean needsAttribute() {
			return fNeedsAttribute;
		}
		
		private boolean matches(String kind) {
			return fKind.equals(kind);
		}
		
	}

	private static final String ID_ATTRIBUTE= "id"; //$NON-NLS-1$
	private static final String WIDGET_ATTRIBUTE= "widget"; //$NON-NLS-1$
	private static final String NEEDS_ATTRIBUTE_ATTRIBUTE= "needsAttribute"; //$NON-NLS-1$

	private static final String EXTENSION_POINT_ID= "editorPresentations"; //$NON-NLS-1$
	/**
	 * Null until the first lookup; afterwards it holds the list from initializePresentations,
	 * which getAllWidgetBindings returns as is rather than as a copy.
	 */
	private static List<WidgetBinding> fgPresentationBindings;

	public static WidgetBinding getWidgetBinding(String presentationKind) {
		if(fgPresentationBindings==null) {
			synchronized(PresentationsManager.class) {
				// The second check inside the lock means that when several threads see null at
				// once, only the first one builds the list.
				if(fgPresentationBindings==null) {
					fgPresentationBindings = initializePresentations();
				}
			}
		}
		for (WidgetBinding binding : fgPresentationBindings) {
			if(binding.matches(presentationKind)){
				return binding;	
			}
		}
		//No valid widget binding exists
		return null;
	}
	
	/**
	 * Returns All <code>WidgetBinding</code> registered via the Editor Presentations extension point.
	 */
	public static List<WidgetBinding> getAllWidgetBindings() {
		if(fgPresentationBindings==null) {
			synchronized(PresentationsManager.class) {
				if(fgPresentationBindings==null) {
					fgPresentationBindings = initializePresentations();
				}
			}
		}
		return fgPresentationBindings;
	}

	private static List<WidgetBinding> initializePresentations() {
		IExtensionRegistry registry= Platform.getExtensionRegistry();
		IConfigurationElement[] elements= registry.getConfigurationElementsFor("com.ibm.team.workitem.service", EXTENSION_POINT_ID); //$NON-NLS-1$
		List<WidgetBinding> presentationBindings= new ArrayList<WidgetBinding>(elements.length);
		for (IConfigurationElement element : elements) {
			String kind= element.getAttribute(ID_ATTRIBUTE);
			String widgetId= element.getAttribute(WIDGET_ATTRIBUTE);
			String needsAttribute= element.getAttribute(NEEDS_ATTRIBUTE_ATTRIBUTE);
			// Boolean.valueOf is true only for "true" ignoring case, so a missing needsAttribute
			// attribute (null) gives false.
			presentationBindings.add(new WidgetBinding(kind, widgetId, Boolean.valueOf(needsAttribute).booleanValue()));
		}
		return presentationBindings;
	}
	
	/**
	 * Returns whether the presentation with the given id needs an attribute
	 * to be properly initialized.
	 */
	public static boolean needsAttribute(String id) {
		WidgetBinding binding= getWidgetBinding(id);
		// A kind with no registered binding reports true, so it is treated as needing an
		// attribute.
		return binding != null ? binding.needsAttribute() : true;
	}
}
