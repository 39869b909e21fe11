/*
 * Looks up quick-information presentations declared under one extension point, keyed by their
 * "kind" attribute. The first call to any getter loads all matching elements into two static maps.
 * One map holds the configuration element for each kind, the other a display name that defaults to
 * the kind itself. Later calls reuse these maps without reading the registry again.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.workitem.common.internal.presentations.QuickInformationConfigurationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class QuickInformationManager {

	private static Map<String, IConfigurationElement> fgQuickInformationEntries;
	private static Map<String, String> fgDisplayNames;
	private static final String PRESENTATION_POINT = "com.ibm.team.workitem.service.quickinformationPresentation"; //$NON-NLS-1$
	private static final String ELEMENT_NAME = "quickinformationPresentation"; //$NON-NLS-1$
	private static final String WIDGET_ATTRIBUTE = "widget"; //$NON-NLS-1$
	private static final String KIND_ATTRIBUTE = "kind"; //$NON-NLS-1$
	private static final String NAME_ATTRIBUTE = "displayName"; //$NON-NLS-1$
	
	/**
	 * Returns the "widget" attribute of the element registered for the kind, or null when no such
	 * kind was declared.
	 */
	public static String getPresentation(String entryTypeId) {
		if (fgQuickInformationEntries == null)
			initializeEntries();
		IConfigurationElement element = fgQuickInformationEntries.get(entryTypeId);
		if (element != null)
			return element.getAttribute(WIDGET_ATTRIBUTE); 
		return null;
	}
	
	public static Set<String> getQuickInformationEntries() {
		if (fgQuickInformationEntries == null)
			initializeEntries();
		// Returns the key view of the static map, so callers see the same set of kinds that were
		// loaded.
		return fgQuickInformationEntries.keySet();
	}
	
	public static String getDisplayName(String kind) {
		if (fgDisplayNames == null)
			initializeEntries();
		// "Hidden" is answered before the map lookup, so it needs no registry entry. Other unknown
		// kinds give null.
		if (kind.equals("Hidden")) { //$NON-NLS-1$
			return QuickInformationConfigurationManager.QuickInformationConfigurationEntry.HIDDEN_DISPLAY_NAME;
		}
		return fgDisplayNames.get(kind);
	}
	
	private static void initializeEntries() {
		fgQuickInformationEntries = new HashMap<String, IConfigurationElement>();
		fgDisplayNames = new HashMap<String, String>();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] elements = registry.getConfigurationElementsFor(PRESENTATION_POINT);
		for (int i=0;i<elements.length;i++) {
			IConfigurationElement element = elements[i];
			// Elements with another name or without a kind are skipped. A duplicate kind
			// overwrites the earlier entry in both maps.
			if (ELEMENT_NAME.equals(element.getName())) {
				String kind = element.getAttribute(KIND_ATTRIBUTE);
				if (kind != null) {
					fgQuickInformationEntries.put(kind,element);
					String name = element.getAttribute(NAME_ATTRIBUTE);
					if (name == null) 
						name = kind;
					fgDisplayNames.put(kind, name);
				}
			}
		}
	}
}
