// Stand-in for the host platform's OWLIdentifiers: the OWL properties.
package com.ibm.team.calm.foundation.common.oslc;

import com.ibm.team.calm.foundation.common.Property;

public abstract class OWLIdentifiers {
	public static final Property SAME_AS = new Property("http://www.w3.org/2002/07/owl#", "sameAs"); //$NON-NLS-1$ //$NON-NLS-2$
}
