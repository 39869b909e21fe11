// Stand-in for the host platform's Jazz vocabulary: the tracked resource set, change log and access control properties.
package com.ibm.team.calm.foundation.common.oslc;

import com.ibm.team.calm.foundation.common.Property;

public abstract class JazzIdentifiers {

	public static final String TRS_NAMESPACE_URI = "http://jazz.net/ns/trs#"; //$NON-NLS-1$

	public static final Property TRS_PROPERTY_BASE = new Property(TRS_NAMESPACE_URI, "base"); //$NON-NLS-1$

	public static final Property TRS_PROPERTY_CHANGE_LOG = new Property(TRS_NAMESPACE_URI, "changeLog"); //$NON-NLS-1$

	public static final Property TRS_BASE_PROPERTY_CUTOFF_EVENT = new Property(TRS_NAMESPACE_URI, "cutoffEvent"); //$NON-NLS-1$

	public static final Property TRS_BASE_PROPERTY_NEXT_PAGE = new Property("http://www.w3.org/ns/ldp#", "nextPage"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final Property CHANGE_LOG_PROPERTY_CHANGES = new Property(TRS_NAMESPACE_URI, "changes"); //$NON-NLS-1$

	public static final Property CHANGE_LOG_PROPERTY_PREVIOUS = new Property(TRS_NAMESPACE_URI, "previous"); //$NON-NLS-1$

	public static final Property CHANGE_EVENT_PROPERTY_CHANGED = new Property(TRS_NAMESPACE_URI, "changed"); //$NON-NLS-1$

	public static final Property CHANGE_EVENT_PROPERTY_ORDER = new Property(TRS_NAMESPACE_URI, "order"); //$NON-NLS-1$

	public static final Property PROPERTY_ACCESS_CONTROL = new Property("http://jazz.net/ns/acp#", "accessControl"); //$NON-NLS-1$ //$NON-NLS-2$

	/** The request parameter that tells the client's user agent. */
	public static final Property USER_AGENT = new Property("user_agent"); //$NON-NLS-1$
}
