// Stand-in for the host platform's AuditablesHelper: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import java.util.Collection;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AuditablesHelper {

	/** The properties that the profile names (none for no profile). */
	public static Collection getProperties(ItemProfile<?> arg0, IItemType arg1) {
		return arg0 == null || arg0.getProperties() == null ? new java.util.ArrayList<String>() : new java.util.ArrayList<String>(arg0.getProperties());
	}

	public static java.util.Collection<String> allProperties(IItemType arg0) {
		return null;
	}

	/** The properties that every auditable has: its ids and when and by whom it was last modified. */
	public static final String[] AUDITABLE_SMALL_PROFILE = { "itemId", "stateId", "modified", "modifiedBy" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	public static String[] getPropertiesArray(ItemProfile<?> arg0, IItemType arg1) {
		Collection<?> properties = getProperties(arg0, arg1);
		return properties.toArray(new String[properties.size()]);
	}
}
