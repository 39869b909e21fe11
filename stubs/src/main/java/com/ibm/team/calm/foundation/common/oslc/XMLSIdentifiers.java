// Stand-in for the host platform's XMLSIdentifiers: the XML Schema datatypes.
package com.ibm.team.calm.foundation.common.oslc;

import com.ibm.team.calm.foundation.common.Property;

public abstract class XMLSIdentifiers {
	public static final Property LONG = new Property("http://www.w3.org/2001/XMLSchema#", "long"); //$NON-NLS-1$ //$NON-NLS-2$
}
