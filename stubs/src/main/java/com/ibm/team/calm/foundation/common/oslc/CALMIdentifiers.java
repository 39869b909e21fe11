// Stand-in for the host platform's CALMIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.oslc;

import com.ibm.team.calm.foundation.common.Property;

public abstract class CALMIdentifiers {
	public static final Property ID = new Property("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "id"); //$NON-NLS-1$
}
