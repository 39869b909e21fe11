// Stand-in for the host platform's HTMLOutputHandler: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.foundation.common.text.XMLString;

public interface HTMLOutputHandler {

	Object sanitizeHtml(XMLString arg0);

	boolean hasExtendedRichText();
}
