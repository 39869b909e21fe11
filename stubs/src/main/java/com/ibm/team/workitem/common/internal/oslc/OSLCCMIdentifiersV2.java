// Stand-in for the host platform's OSLCCMIdentifiersV2: the OSLC change management 2.0 properties (the state predicates among them).
package com.ibm.team.workitem.common.internal.oslc;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import com.ibm.team.calm.foundation.common.Property;

public abstract class OSLCCMIdentifiersV2 {

	public static final String NAMESPACE_URI = "http://open-services.net/ns/cm#"; //$NON-NLS-1$

	public static final Property CLOSED = new Property(NAMESPACE_URI, "closed"); //$NON-NLS-1$
	public static final Property FIXED = new Property(NAMESPACE_URI, "fixed"); //$NON-NLS-1$
	public static final Property INPROGRESS = new Property(NAMESPACE_URI, "inprogress"); //$NON-NLS-1$
	public static final Property APPROVED = new Property(NAMESPACE_URI, "approved"); //$NON-NLS-1$
	public static final Property REVIEWED = new Property(NAMESPACE_URI, "reviewed"); //$NON-NLS-1$
	public static final Property VERIFIED = new Property(NAMESPACE_URI, "verified"); //$NON-NLS-1$
	public static final Property STATUS = new Property(NAMESPACE_URI, "status"); //$NON-NLS-1$
	public static final Property TRACK_CHANGE_SET = new Property("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", "com.ibm.team.filesystem.workitems.change_set.com.ibm.team.scm.ChangeSet"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final Property WHO_AM_I = new Property("http://galbenia.net/xmlns/prod/jazz/process/1.0/", "whoAmI"); //$NON-NLS-1$ //$NON-NLS-2$

	/** The boolean state predicates of a change request, computed from its state group. */
	public static final Collection<Property> PREDICATES = Collections.unmodifiableList(Arrays.asList(CLOSED, FIXED, INPROGRESS, APPROVED, REVIEWED, VERIFIED));
}
