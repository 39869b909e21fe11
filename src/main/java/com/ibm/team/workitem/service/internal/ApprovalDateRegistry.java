/*
 * Lazily built singleton that reads the approval date support extension point from the Eclipse
 * extension registry a single time. It records whether any extension is contributed and collects
 * the id attribute of every workItemType configuration element across all extensions.
 */
package com.ibm.team.workitem.service.internal;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.RegistryFactory;

public class ApprovalDateRegistry {

	private final static String APPROVAL_DATE_SUPPORT_EXTENSION_POINT = "com.ibm.team.workitem.service.approvalDateSupportConfiguration"; //$NON-NLS-1$

	private static ApprovalDateRegistry fgInstance = null;

	private Set<String> fWorkItemTypes;

	private boolean fIsApprovalDateSupported = false;

	/**
	 * Synchronized so that concurrent first calls create and initialize only one instance; later
	 * calls return it without rereading the registry, so extensions added afterwards are not seen.
	 */
	public static synchronized ApprovalDateRegistry getInstance() {
		if (fgInstance == null) {
			fgInstance = new ApprovalDateRegistry();
			fgInstance.initialize();
		}
		return fgInstance;
	}

	public boolean isApprovalDateSupported() {
		return fIsApprovalDateSupported;
	}

	public Set<String> getWorkItemTypes() {
		return fWorkItemTypes;
	}

	private void initialize() {
		if (fWorkItemTypes == null) {
			fWorkItemTypes = new HashSet<String>();

			IExtensionPoint extPoint = RegistryFactory.getRegistry()
					.getExtensionPoint(APPROVAL_DATE_SUPPORT_EXTENSION_POINT);
			if (extPoint != null) {
				IExtension[] extensions = extPoint.getExtensions();
				for (IExtension ext : extensions) {
					// Support turns on as soon as any extension exists, even one that declares no
					// workItemType elements.
					fIsApprovalDateSupported = true;

					IConfigurationElement[] elements = ext
							.getConfigurationElements();
					for (IConfigurationElement element : elements) {

						if (element.getName().equals("workItemType")) { //$NON-NLS-1$
							// The set keeps each id once even when several extensions declare it;
							// getAttribute gives null for a missing id attribute.
							fWorkItemTypes.add(element.getAttribute("id")); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}
}
